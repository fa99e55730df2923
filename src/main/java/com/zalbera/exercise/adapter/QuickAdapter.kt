/*
 * Generic RecyclerView adapter: subclasses supply a layout per view type and fill each row in
 * convert. VH caches the views it looks up by id, so later binds skip findViewById. The item count
 * and the bound data are read from mData on every call.
 */
package com.zalbera.exercise.adapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

abstract class QuickAdapter<T>(
        var mData: List<T>
) : RecyclerView.Adapter<QuickAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH.get(parent, getLayoutId(viewType))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        convert(holder,mData[position],position)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    abstract fun getLayoutId(viewType: Int) : Int
    abstract fun convert(holder: VH, data: T, position: Int);

    class VH private constructor(
            private val mConvertView: View
    ) : RecyclerView.ViewHolder(mConvertView) {
        private val mViews: SparseArray<View> = SparseArray()

        /**
         * The first lookup of an id searches the row and stores the result in mViews. The cast to
         * T is unchecked, so a wrong type fails where the caller uses the view.
         */
        private fun <T : View?> getView(viewId: Int): T {
            var view: View? = mViews[viewId]
            if (view == null) {
                view = mConvertView.findViewById(viewId)
                mViews.put(viewId, view)
            }
            return view as T
        }

        // Shows the value as the TextView's hint
        fun setText(viewId: Int, text: String?) {
            val textView = getView<TextView>(viewId)
            // Throws if the row has no view with this id.
            textView!!.hint = text

        }

        companion object {
            operator fun get(
                    parent: ViewGroup,
                    layoutId: Int
            ): VH {
                // Inflates against parent without attaching, so the parent's layout params apply
                // and RecyclerView adds the row itself.
                val itemView = LayoutInflater.from(parent.context).inflate(
                        layoutId,
                        parent,
                        false
                )
                return VH(itemView)
            }
        }

    }

}
