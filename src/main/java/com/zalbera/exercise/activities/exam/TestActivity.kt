/*
 * Runs a question session in one of several StudyType modes, picked by the intent's "TYPE" extra,
 * over questions from a user SQLite database whose file name comes from settings. onCreate opens
 * that database, wires listeners and starts TestLoadThread, and init builds the question set. TEST
 * mode draws random row numbers into Chstemp and copies the chosen rows into Qtemp. Every other
 * mode runs the intent's "SQL" directly. Index keeps one shared cursor over the result, and every
 * getter reads whichever row that cursor was last moved to. In STUDY mode, onDestroy saves the
 * position under the MD5 of the SQL, and the next non-TEST open with the same SQL reads it back
 * from lastOpen.
 */
package com.zalbera.exercise.activities.exam

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.snackbar.Snackbar
import com.zalbera.exercise.R
import com.zalbera.exercise.manager.AnswerManager
import com.zalbera.exercise.manager.DatabaseManager
import com.zalbera.exercise.manager.MediaManager
import com.zalbera.exercise.manager.QuestionTypeManager
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.manager.NotificationManager.NOTIFICATION_MEDIA_STYLE
import com.zalbera.exercise.objects.Codes
import com.zalbera.exercise.objects.Listener.OnQuestionTypeChanged
import com.zalbera.exercise.objects.Log
import com.zalbera.exercise.objects.MD5Utils
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.objects.QuestionType
import com.zalbera.exercise.objects.StudyType
import com.zalbera.exercise.objects.Unities
import com.zalbera.exercise.view.AutoSplitTextView
import com.zalbera.exercise.view.TimerTextView
import com.zalbera.sdk.database.DataBase

import java.io.File
import java.io.FileOutputStream

import org.beahugs.imagepicker.utils.UriUtils

/**
 * Owns the database handle from onCreate until the last line of onDestroy, and the Index cursor,
 * which is closed just before the database.
 */
class TestActivity : BaseCardActivity() {
    /**
     * Assigned in handleUserDatabase before the load thread starts, because init queries it right
     * away.
     */
    lateinit var database: DataBase
    lateinit var mNM: NotificationManager
    /**
     * Built, shown and cancelled only inside handler posts in init, so it is touched on the main
     * thread alone.
     */
    private var progressDialog: MaterialDialog? = null

    /**
     * A Handler made with no Looper binds to the constructing thread's looper, which is the main
     * thread for an Activity, so posts from the load thread run UI work there.
     */
    val handler = Handler()

    /**
     * Appends coloured lines to the R.id.logcat layout, which is visible only when both developer
     * settings checked in handleBottomButton are on.
     */
    val log = Logger(this)

    val index = Index()

    /**
     * Holds bare file names, without directories, added by getAllBGM.
     */
    var bgms = ArrayList<String>()


    /**
     * called when this Activity is created: gets the NotificationManager,
     * opens the user database, registers listeners and starts loading the questions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are built anew from the bank on every create, so neither they nor the pager
        // (saveEnabled off in its layout) are restored from a saved state.
        super.onCreate(null)

        mNM = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        handleUserDatabase()
        handleListener()
        MediaManager.init()
        AnswerManager.clear()

        // init posts all of its view and dialog work through handler, so it can run from this
        // worker thread.
        TestLoadThread(this).start()

        handleBottomButton()
    }

    /**
     * 准备用户数据库
     */
    private fun handleUserDatabase() {
        // getExternalFilesDir returns null when external storage is unavailable, and the !! then
        // throws before any listener is set; schema version 4 is passed with UserDatabaseListener.
        database = DataBase(
            this, "${getExternalFilesDir("Database")!!.path}/${SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name,"")}",
            null, 4, UserDatabaseListener()
        )
    }

    /**
     * 处理底部按钮
     */
    private fun handleBottomButton() {
        val timer = findViewById<TimerTextView>(R.id.textView1)
        val handIn = findViewById<ImageView>(R.id.imageView7)
        val whiteNoise = findViewById<ImageView>(R.id.imageView8)
        val star = findViewById<ImageView>(R.id.imageView6)
        val jump = findViewById<ImageView>(R.id.imageView5)
        val font = findViewById<ImageView>(R.id.imageView9)
        val background = findViewById<ImageView>(R.id.imageView4)
        val comment = findViewById<ImageView>(R.id.imageView3)
        val edit = findViewById<ImageView>(R.id.imageView2)
        val history = findViewById<ImageView>(R.id.imageView1)
        // Each long press shows a toast and returns true, which consumes the event so the button's
        // click listener does not also fire.
        timer.setOnLongClickListener { showToast("考试剩余时间") }
        handIn.setOnLongClickListener { showToast("交卷") }
        whiteNoise.setOnLongClickListener { showToast("刷题白噪音") }
        star.setOnLongClickListener { showToast("收藏题目") }
        jump.setOnLongClickListener { showToast("跳转到指定题") }
        font.setOnLongClickListener { showToast("更换字体") }
        background.setOnLongClickListener { showToast("更换背景") }
        comment.setOnLongClickListener { showToast("添加笔记") }
        edit.setOnLongClickListener { showToast("编辑题目") }
        history.setOnLongClickListener { showToast("编辑历史") }


        handIn.setOnClickListener(CheckClickListener(this))

        whiteNoise.setOnClickListener(BgmClickListener(this))

        star.setOnClickListener(StarClickListener(this))

        jump.setOnClickListener(GotoClickListener(this))

        font.setOnClickListener(ChooseFontClickListener(this))

        background.setOnClickListener(SetBackgroundClickListener(this))

        comment.setOnClickListener(EditNoteClickListener(this))

        edit.setOnClickListener(UnfinishedEditClickListener(this))

        history.setOnClickListener(UnfinishedHistoryClickListener(this))
        // Both the logcat setting and the general developer setting must be true, and either
        // defaults to false when unset.
        if (SettingManager.getValue(Preferences.DEVELOPER_SHUATI_LOGCAT.name,false) && SettingManager.getValue(Preferences.DEVELOPER.name,false)) {
            findViewById<ScrollView>(R.id.sv).visibility = View.VISIBLE
        }

        // Button sets by mode: TEST hides star, note and edit; VIEW hides those plus timer and
        // hand-in; any other mode hides only timer and hand-in; a missing "TYPE" extra throws
        // here.
        if (intent.getStringExtra("TYPE")!! == StudyType.TEST.name) {
            star.visibility = View.GONE
            comment.visibility = View.GONE
            edit.visibility = View.GONE
        } else {
            timer.visibility = View.GONE
            handIn.visibility = View.GONE
            if (intent.getStringExtra("TYPE")!! == StudyType.VIEW.name) {
                star.visibility = View.GONE
                comment.visibility = View.GONE
                edit.visibility = View.GONE
            }
        }
    }


    /**
     * sets the log update listener and, in test mode, the question type change listener
     */
    private fun handleListener() {
        Log.onLogUpdate = LogUpdateListener(this)
        // The snackbar announcing a question type switch is registered only in TEST mode.
        if (intent.getStringExtra("TYPE")!! == StudyType.TEST.name) {
            QuestionTypeManager.onStudyTypeChanged = (object : OnQuestionTypeChanged{
                override fun onChanged(typeDesc: String) {
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.activity_test_new),"已经切换到${typeDesc}了哦",Snackbar.LENGTH_SHORT).show()
                }

            })
        }
    }

    /**
     * show Toast(text) and returns true
     */
    private fun showToast(str: String): Boolean {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
        return true//如果想让事件继续传播,执行点击事件,就必须返回false
    }


    /**
     * Prepares the question cursor; blocking database work happens inline while the dialog and
     * toasts are posted to the main thread.
     */
    internal fun init() {
        val st = System.currentTimeMillis()
        handler.post {
            progressDialog = MaterialDialog(this@TestActivity)
            progressDialog!!.cornerRadius(15F)
            progressDialog!!
                .customView(R.layout.activity_test_progress_dialog_custom)
            progressDialog!!.cancelable(false)
            progressDialog!!.cancelOnTouchOutside(false)
            progressDialog!!.show()
        }
        Log.w("type", intent.getStringExtra("TYPE")!!)
        for (it in intent.getStringExtra("SQL")!!.split(";;")) Log.v("sql", it)
        // History and lastOpen are created on first use so later queries and the save in onDestroy
        // always find them.
        if (!DatabaseManager.isTableExist("history", database)) database.execSQL("create table history(time tinytext,table_name tinytext,score tinytext,lasts tinytext);")
        // A freshly created lastOpen has no rows, so the restore lookup runs only in the else
        // branch.
        if (!DatabaseManager.isTableExist("lastOpen", database)) database.execSQL(
            "create table lastOpen(MD5 text PRIMARY KEY,position int);"
        )
        else {
            // Only non-TEST sessions offer to resume; a stored position of 0 means the first
            // question, so no prompt is posted for it; the cursor c is handed to TestHistoryPrompt
            // still open.
            if (intent.getStringExtra("TYPE")!! != StudyType.TEST.name) {
                if (database.rawQuery("select * from lastOpen where MD5 = '${MD5Utils.md5(intent.getStringExtra("SQL")!!)}'").use { it.count } != 0) {
                    val c = database.rawQuery("select * from lastOpen where MD5 = '${MD5Utils.md5(intent.getStringExtra("SQL")!!)}'")
                    c.moveToNext()
                    if (c.getInt(c.getColumnIndex("position")) != 0) handler.post(
                        TestHistoryPrompt(this, c)
                    )

                }
            }

        }
        // Clears Chstemp and Qtemp left by an earlier run in every mode, so TEST starts from empty
        // tables.
        index.dropTempTable()
        when (StudyType.valueOf(intent.getStringExtra("TYPE")!!)) {
            StudyType.TEST -> {
                handler.post {
                    findViewById<ImageView>(R.id.imageView7).visibility =
                        View.VISIBLE
                }


                Log.v("随机产生题目", "--fun1 chooseQuestionSystem(){...}")
                index.createTempTable()
                // Fixed quotas give 20 PD, 60 DX and 20 DD rows, 100 in all. prepare repeats these
                // counts in the same order, because it reads Chstemp back sequentially.
                val allTypes = arrayOf(0, 1, 2)
                val allTypesCount = arrayOf(20, 60, 20)
                val allTypesStr = arrayOf("PD", "DX", "DD")
                val types = arrayOf(QuestionType.PD, QuestionType.DX, QuestionType.DD)

                for (i in allTypes) {
                    // chooseQuestionSystem gets the quota and the source table's row count, and
                    // each int it returns is stored in Chstemp with the type name.
                    index.add(
                        Unities.chooseQuestionSystem(
                            allTypesCount[i], database.rawQuery("select * from " + allTypesStr[i]).use { it.count }
                        ), types[i]
                    )
                }

                index.prepare()

            }
            else -> {
                Log.v("初始化Index", "--fun1 initializeAll(){...}")
                // A query with no rows posts a toast and finish; otherwise the cursor is left on
                // the first row.
                if (!index.initializeAll(intent.getStringExtra("SQL")!!)) {
                    handler.post {
                        Toast.makeText(this, "题目数量为0", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
        val end = System.currentTimeMillis()
        Log.w("准备数据耗时", "${end - st}ms")
        handler.post {
            // Posts on one handler run in order, so the dialog created by the first post already
            // exists when this cancel runs.
            progressDialog?.cancel()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only the background picker result is handled; any other request code is ignored.
            Codes.CHOOSE_BG_RESULT_CALLBACK -> onChooseBackgroundCallback(data)
        }
    }

    /**
     * Walks the BGM directory recursively and keeps names ending in .mp3, .ogg or .flac, case
     * ignored; nothing clears bgms here, so each call appends to what it already holds.
     */
    fun getAllBGM(start: File? = getExternalFilesDir("BGM")) {
        if (start != null) {
            if (start.isDirectory) {
                // listFiles returns null when the directory cannot be read, and the walk stops at
                // that level.
                if (start.listFiles() == null) return
                for (it in start.listFiles()!!) {
                    getAllBGM(it)
                }
            } else {
                if (start.name.endsWith(".mp3", true) || start.name.endsWith(".ogg", true) || start.name.endsWith(".flac", true))
                    bgms.add(start.name)
            }
        }
    }

    private fun onChooseBackgroundCallback(data: Intent?) {
        var fos: FileOutputStream
        // The picked path comes from the "select_result" list; with no data or no list the method
        // returns before touching any file.
        val path = data?.getStringArrayListExtra("select_result")?.get(0) ?: return
        // From API 29 the image is read through its content URI via the content resolver and
        // copied in 4096-byte chunks; older versions copy straight from the file path.
        if (Build.VERSION.SDK_INT >= 29) {
            fos = FileOutputStream("${getExternalFilesDir("Image")}/win_back_ground.img")
            val input = contentResolver.openInputStream(UriUtils.getImageContentUri(this, path))
            input?.use {
                val buffer = ByteArray(4096)
                var read = input.read(buffer)
                while (read != -1) {
                    fos.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                fos.flush()
                fos.close()
                input.close()
            }

        } else {
            Unities.copyFile(path, "${getExternalFilesDir("Image")}/win_back_ground.img", false)
        }

        // The copied image is scaled to the screen size, and its bottom strip is cut out, blurred
        // and saved as PNG for the bottom bar.
        val bitmap = BitmapFactory.decodeFile("${getExternalFilesDir("Image")}/win_back_ground.img")
        val windowMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(windowMetrics)
        val width = windowMetrics.widthPixels
        val height = windowMetrics.heightPixels
        val bmp = Unities.zoomImage(bitmap, width, height)
        val heightNew = Unities.dp2px(this, 48F)
        // The strip is the last heightNew rows: if dp2px gives 144 on a 2340-pixel-high display,
        // rows 2196 to 2339 are kept across the full width.
        val bmpc = Bitmap.createBitmap(bmp, 0, height - heightNew, width, heightNew)
        val bmpcBlur = Unities.blurBitmap(this, bmpc)
        fos = FileOutputStream(File("${getExternalFilesDir("Image")}/win_back_ground_bottom.img"))
        bmpcBlur.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
        // All four bitmaps are recycled only after the blurred strip has been written.
        bitmap.recycle()
        bmp.recycle()
        bmpc.recycle()
        bmpcBlur.recycle()

        handler.post {
            // The new images are applied through the base class on the main thread.
            super.changeBackGround()
        }
    }

    override fun onDestroy() {
        // Detaching the log listener first stops Logger from adding views to a destroyed activity.
        Log.onLogUpdate = null
        findViewById<TimerTextView>(R.id.textView1).pause()
        super.onDestroy()
        mNM.cancel(NOTIFICATION_MEDIA_STYLE)
        MediaManager.mediaPlayer.stop()
        MediaManager.mediaPlayer.release()
        // Only STUDY sessions save their place, and this must come before the cursor and database
        // close below.
        if (intent.getStringExtra("TYPE")!! == StudyType.STUDY.name) {
            // Upsert keyed by the MD5 of the SQL: insert when no row matches, otherwise update
            // position to index.mPosition.
            if (database.rawQuery("select * from lastOpen where MD5 = '${MD5Utils.md5(intent.getStringExtra("SQL")!!)}'").use { it.count } == 0) database.execSQL("insert into lastOpen values('${MD5Utils.md5(intent.getStringExtra("SQL")!!)}','${index.mPosition}')")
            else database.execSQL("update lastOpen set position = ${index.mPosition} where MD5 = '${MD5Utils.md5(intent.getStringExtra("SQL")!!)}'")
        }
        index.cursor?.close()
        database.close()
    }

    /**
     * Each add creates a new line view, and textView keeps only the newest, so setColor recolours
     * that line alone; err and test add in white and then recolour red or green.
     */
    inner class Logger(var context: Context){
        var textView: AutoSplitTextView? = null
        fun add(text:String){
            textView = AutoSplitTextView(context)
            textView!!.text = text
            textView!!.textSize = 8F
            setColor(-1)
            findViewById<LinearLayout>(R.id.logcat).addView(textView)
        }
        fun err(string:String){
            add(string)
            setColor(Color.rgb(255, 0, 0))
        }
        fun test(string:String){
            add(string)
            setColor(Color.rgb(0,255,0))
        }
        fun setColor(color:Int) = textView?.setTextColor(color)
    }

    /**
     * All getters read the cursor's current row, so callers must position it first, as get, star
     * and onResume do; mPosition changes only in onResume.
     */
    inner class Index{
        var cursor : Cursor? = null
        var mPosition = 0
        val activity = this@TestActivity
        /**
         * Throws if read before init has assigned a cursor.
         */
        val count get() = cursor!!.count
        fun getQid() = cursor!!.getInt(cursor!!.getColumnIndex("QID"))
        fun getTopic() = cursor!!.getString(cursor!!.getColumnIndex("Topic"))
        val noteBook get() = cursor!!.getString(cursor!!.getColumnIndex("noteBook"))
        fun getAnswer() = cursor!!.getString(cursor!!.getColumnIndex("Result"))
        /**
         * The mResult column is optional; an empty string is returned when the query has no such
         * column.
         */
        fun getMAnswer() = if (cursor!!.getColumnIndex("mResult") != -1) cursor!!.getString(cursor!!.getColumnIndex("mResult")) else ""
        fun getOptionList() = cursor!!.getString(cursor!!.getColumnIndex("OptionList"))
        fun initializeAll(sql : String) : Boolean{
            cursor = database.rawQuery(sql)
            return cursor!!.moveToNext()
        }
        /**
         * Moves to mPosition rather than the row last read by get, then sets stars in the table
         * that Unities.getQuestionType derives from the answer.
         */
        fun star(){
            cursor?.moveToPosition(mPosition)
            database.execSQL("update ${Unities.getQuestionType(getAnswer()!!).name} set stars = 1 where QID = ${getQid()}")
        }
        /**
         * Writes to whatever row the cursor is on now; nothing here repositions it.
         */
        fun saveNote(note: String){
            // quotes are doubled so the note stays inside the SQL string literal
            database.execSQL("update ${Unities.getQuestionType(getAnswer()!!).name} set noteBook = '${note.replace("'", "''")}' where QID = ${getQid()}")
        }
        fun onResume(position : Int){
            this.mPosition = position
            cursor?.moveToPosition(position)
        }
        /**
         * Moves the shared cursor and builds the page, labelled with a 1-based number so position
         * 0 becomes the first question; Topic and OptionList are Base64-decoded, and a null
         * OptionList becomes an empty string.
         */
        operator fun get(position : Int) : IndexWrapper {
            cursor?.moveToPosition(position)
            return IndexWrapper(
                "第${position+1}题",
                String(Base64.decode(getTopic(),Base64.DEFAULT)),
                if (getOptionList() == null) "" else String(Base64.decode(getOptionList(),Base64.DEFAULT)),
                getMAnswer(),
                null,
                getAnswer(),
                position,
                StudyType.valueOf(intent.getStringExtra("TYPE")!!),
                this@TestActivity
            )
        }
        /**
         * Reads Chstemp row by row, 20 for PD, 60 for DX and 20 for DD. Each ID is used as a
         * 0-based row position in that type's table. Topic, OptionList and Result from that row
         * are copied into Qtemp with the type name, and Index.cursor is then opened on Qtemp.
         */
        fun prepare(){
            if(!DatabaseManager.isTableExist("Qtemp",database)) database.execSQL("create table Qtemp(Topic text,OptionList text,Result text,Type text);")
            // This local cursor shadows Index.cursor and is closed once all three tables are
            // copied.
            val cursor = database.rawQuery("select * from Chstemp")
            val tables = arrayOf(0, 1, 2)
            val rows = arrayOf(20, 60, 20)
            val names = arrayOf("PD", "DX", "DD")
            for (i in tables) {
                val cursor2 = database.rawQuery("select * from " + names[i])
                for (j in 0 until rows[i]) {
                    cursor.moveToNext()
                    val posi = cursor.getInt(cursor.getColumnIndex("ID"))
                    val type = cursor.getString(cursor.getColumnIndex("Object"))
                    cursor2.moveToPosition(posi)
                    val top = cursor2.getString(cursor2.getColumnIndex("Topic"))
                    val op = cursor2.getString(cursor2.getColumnIndex("OptionList"))
                    val res = cursor2.getString(cursor2.getColumnIndex("Result"))
                    // a missing option list (true/false) stays NULL rather than the text 'null'
                    database.execSQL("insert into Qtemp values('$top',${op?.let { "'$it'" }},'$res','$type')")
                }
                cursor2.close()
            }
            cursor.close()
            // The Boolean result is ignored, so an empty Qtemp gives no toast in TEST mode.
            initializeAll("select * from Qtemp")
        }
        /**
         * Pauses the timer and shows a dialog that cannot be dismissed and whose positive button
         * starts disabled, then hands this Index and the dialog to CheckThread.
         */
        fun check(){
            findViewById<TimerTextView>(R.id.textView1).pause()
            val dialog = MaterialDialog(this@TestActivity).show {
                cancelable(false)
                cancelOnTouchOutside(false)
                title(text = "改卷")
                message(text = "核对答案中...")
                positiveButton(text = "完成")
                setActionButtonEnabled(WhichButton.POSITIVE, false)
            }
            CheckThread(this@Index, dialog).start()
        }
        fun createTempTable(){
            // Rows are a row number in a question table (ID) and that table's type name (Object).
            if (!DatabaseManager.isTableExist("Chstemp", database)) database.execSQL("create table Chstemp(ID int,Object text);")
        }
        /**
         * Drops both temp tables, and only if they exist, so it works on a fresh database too.
         */
        fun dropTempTable(){
            if (DatabaseManager.isTableExist("Chstemp", database)) database.execSQL("drop table Chstemp")
            if (DatabaseManager.isTableExist("Qtemp", database)) database.execSQL("drop table Qtemp")
        }
        /**
         * Inserts one Chstemp row per int in list order, which is the order prepare later
         * consumes.
         */
        fun add(list: List<Int>, type: QuestionType){
            for (i in list) {
                database.execSQL("insert into Chstemp values(${i},'${type.name}');")
            }
        }
    }
}
