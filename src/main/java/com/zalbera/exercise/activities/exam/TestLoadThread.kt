/*
 * Background thread that first runs the activity's init() off the main thread and then posts the
 * view setup to the activity's handler. The posted block starts the countdown only for the TEST
 * study type and attaches a timeout listener that posts index.check(). It then installs a pager
 * adapter whose pages and count both come from activity.index. Because the post happens only after
 * init() returns, index is already filled when the adapter first asks for pages.
 */
package com.zalbera.exercise.activities.exam

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.zalbera.exercise.R
import com.zalbera.exercise.fragment.ExamFragment
import com.zalbera.exercise.manager.QuestionTypeManager
import com.zalbera.exercise.objects.Listener
import com.zalbera.exercise.objects.StudyType
import com.zalbera.exercise.objects.Unities
import com.zalbera.exercise.view.TimerTextView

class TestLoadThread(private val activity: TestActivity) : Thread() {
    override fun run() {
        activity.init()
        // Views, the timer and the adapter are touched only inside this posted block, which runs
        // on the handler's thread.
        activity.handler.post(object : Runnable {
            override fun run() {
                //检查计时器
                if (activity.intent.getStringExtra("TYPE")!! == StudyType.TEST.name)
                    // The "TYPE" extra must be present, since the !! throws on a missing value and
                    // the adapter below would never be set.
                    activity.findViewById<TimerTextView>(R.id.textView1).start()
                // The finish listener is attached for every type, but only a started timer can
                // reach it. Timing out runs `index.check()` on the main thread.
                activity.findViewById<TimerTextView>(R.id.textView1).onTimeFinish = (object : Listener.OnTimeFinish {
                    override fun onFinish() {
                        activity.handler.post { activity.index.check() }
                    }
                })

                //设置适配器
                activity.viewPager.adapter = object : FragmentStateAdapter(activity) {
                    // ViewPager2 may call this again for a position whose fragment it dropped, so
                    // each call builds a new fragment from the wrapper stored at that index.
                    override fun createFragment(position: Int): Fragment {
                        val wrapper = activity.index[position]
                        return ExamFragment(wrapper.title,
                                wrapper.content,
                                wrapper.answer,
                                wrapper.position,
                                wrapper.onSelectListener,
                                wrapper.studyType,
                                wrapper.mAnswer,
                                wrapper.optionList,
                                wrapper.context,
                                object : Listener.OnResumeListener {
                            // On each page resume, the global question type is set from that
                            // question's answer before index is told which position is now shown.
                            override fun onResume() {
                                QuestionTypeManager.set(Unities.getQuestionType(wrapper.answer))
                                activity.index.onResume(position)
                            }
                        })
                    }

                    override fun getItemCount(): Int {
                        // The count is read live from index on each call, so the adapter reflects
                        // however many questions init() loaded.
                        return activity.index.count
                    }
                }
            }
        })
    }
}
