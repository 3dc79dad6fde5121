/*
 * Shows the lock tab: a daily quote card with like and share counts, a row of whitelisted app
 * icons, and entry points to several locking modes, settings, punch-card and VIP screens. lazyInit
 * wires all click handlers and LiveData observers from LockViewModel. onResume refreshes the quote
 * card, swaps the punch-card image by time of day and runs checkOpenAction on an IO coroutine.
 * Network calls run on Dispatchers.IO and switch to Main before touching views.
 * refreshWellKnowWord fills the fields wordId, isStar, star and share, which the like and share
 * handlers then read, and rootView must be inflated before lazyInit or onResume use it.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.gridlayout.widget.GridLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.velnetec.buwanshouji.BaseFragment
import com.velnetec.buwanshouji.AppInfo
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.view.LoginActivity
import com.velnetec.buwanshouji.mvvm.view.PermissionActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.fast.FastBottomSheetFragment
import com.velnetec.buwanshouji.mvvm.view.tab1lock.punch_card.PunchCardActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.schedule.ScheduleBottomSheetFragment
import com.velnetec.buwanshouji.mvvm.view.tab1lock.setting.LockSettingActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.tomato.TomatoBottomSheetFragment
import com.velnetec.buwanshouji.mvvm.view.tab1lock.whiteapp.WhiteAppBottomSheetFragment
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VIP2Activity
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VipIntentKeys
import com.velnetec.buwanshouji.mvvm.view.widget.DenyUninstallAppWidget
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder
import com.velnetec.buwanshouji.utils.MyToastUtil
import com.velnetec.buwanshouji.utils.PermissionUtil
import com.velnetec.buwanshouji.utils.checkRunState
import com.velnetec.buwanshouji.utils.getAppIcon
import com.umeng.analytics.MobclickAgent
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple [Fragment] subclass.
 * Use the [LockFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class LockFragment : BaseFragment() {

    /**
     * Read from the fragment arguments in onCreate; nothing else in this class reads them.
     */
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onCreateView; every findViewById call in this class goes through it, so none of them
     * may run before the view is inflated.
     */
    lateinit var rootView: View
    /**
     * Latest whitelist emitted by the view model, kept alongside the grid built from it.
     */
    private var globalWhiteList: List<WhiteApp>? = null
    private var allAppInfoList: List<AppInfo>? = null
    /**
     * Quote card state copied from the last successful refreshWellKnowWord: whether the user has
     * liked the quote, plus its like and share counts.
     */
    private var isStar = false
    private var star = 0
    private var share = 0
    private val TAG = "LockFragment"
    /**
     * Id of the quote sent with like and share requests; it stays -1 until a refresh succeeds.
     */
    private var wordId = -1

    /**
     * Registers every click listener and observer of the screen; it uses rootView and
     * viewLifecycleOwner, so the view must already exist when it runs.
     */
    override fun lazyInit() {
        // Stored only on the first run, because the key is checked first: the current time plus
        // 3*24*3600*1000 ms, three days ahead; later calls leave it unchanged.
        if (!SPUtils.getInstance().contains("notifyStar")) {
            SPUtils.getInstance().put("notifyStar", System.currentTimeMillis() + 3 * 24 * 3600 * 1000)
        }
        rootView.findViewById<ImageView>(R.id.iv_punch_card).setOnClickListener {
            startActivity(Intent(requireContext(), PunchCardActivity::class.java))
        }

        rootView.findViewById<TextView>(R.id.tv_lock_punch).setOnClickListener { }


        rootView.findViewById<ImageView>(R.id.iv_lock_like).setOnClickListener {


            // The like request runs on IO; view updates happen only inside the Main block below.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response = viewModel.lockRepository.likeWord(wordId)
                    withContext(Dispatchers.Main) {
                        if (response.code == 200) {
                            // The count shown is derived from the old state: with star 5 and
                            // isStar false it shows 6 and turns the icon red; the refresh that
                            // follows replaces it with the server's values.
                            if (isStar) {
                                rootView.findViewById<TextView>(R.id.tv_lock_like_count)
                                    .text = "${star - 1}"
                                rootView.findViewById<ImageView>(R.id.iv_lock_like)
                                    .setColorFilter(resources.getColor(R.color.colorWhiteBackground))
                                ToastUtils.showShort("已取消点赞")
                            } else {
                                rootView.findViewById<TextView>(R.id.tv_lock_like_count)
                                    .text = "${star + 1}"
                                rootView.findViewById<ImageView>(R.id.iv_lock_like)
                                    .setColorFilter(resources.getColor(R.color.colorRed))
                                ToastUtils.showShort("已点赞")
                            }
                            refreshWellKnowWord()
                        } else {
                            // Non-200 codes show the server message instead of changing the
                            // counter.
                            MyToastUtil.showError(requireContext().applicationContext, response.msg)
                        }
                    }
                } catch (e: Exception) {
                    ToastUtils.showShort(e.message)
                }
            }

        }



        rootView.findViewById<ImageView>(R.id.iv_lock_share).setOnClickListener {
            // The share request and the start of ShareWordActivity are not ordered: the activity
            // opens right after the coroutine is launched, without waiting for the response.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response = viewModel.lockRepository.shareWord(wordId)
                    withContext(Dispatchers.Main) {
                        if (response.code == 200) {
                            // Shows share plus one; refreshWellKnowWord then loads the server's
                            // count.
                            rootView.findViewById<TextView>(R.id.tv_lock_share_count)
                                .text = "${share + 1}"
                            refreshWellKnowWord()
                        } else {
                            MyToastUtil.showInfo(
                                requireContext().applicationContext,
                                response.msg
                            )
                        }
                    }
                } catch (e: Exception) {
                    ToastUtils.showShort(e.message)
                }
            }
            startActivity(Intent(requireActivity(), ShareWordActivity::class.java))
        }

        rootView.findViewById<TextView>(R.id.tv_check_permission).setOnClickListener {
            // checkRunState gates this and the other entry points; when it returns false the click
            // does nothing.
            if (checkRunState()) {
                startActivity(Intent(requireActivity(), PermissionActivity::class.java))
            }
        }
        rootView.findViewById<ConstraintLayout>(R.id.cl_lock_fast).setOnClickListener {
            if (checkRunState()) {

                // The permission state decides the action: 0 and 2 open the sheet, 1 sends the
                // user to PermissionActivity, and any other value is ignored. The tomato and
                // schedule cards repeat the same switch.
                when (PermissionUtil.getPermissionState(requireActivity(), true)) {
                    0 -> {

                        val fastBottomSheetFragment = FastBottomSheetFragment.newInstance()
                        fastBottomSheetFragment.show(
                            requireFragmentManager(),
                            "fastBottomSheetFragment"
                        )
                    }

                    1 -> {
                        startActivity(Intent(requireActivity(), PermissionActivity::class.java))
                    }
                    2 -> {

                        val fastBottomSheetFragment = FastBottomSheetFragment.newInstance()
                        fastBottomSheetFragment.show(
                            requireFragmentManager(),
                            "fastBottomSheetFragment"
                        )
                    }
                    else -> {

                    }
                }


            }
        }
        rootView.findViewById<ConstraintLayout>(R.id.cl_lock_tomato).setOnClickListener {
            if (checkRunState()) {

                // Same state handling as the fast card, opening the tomato sheet.
                when (PermissionUtil.getPermissionState(requireActivity(), true)) {
                    0 -> {

                        val tomatoBottomSheetFragment = TomatoBottomSheetFragment.newInstance()
                        tomatoBottomSheetFragment.show(
                            requireFragmentManager(),
                            "tomatoBottomSheetFragment"
                        )

                    }

                    1 -> {
                        startActivity(Intent(requireActivity(), PermissionActivity::class.java))
                    }
                    2 -> {

                        val tomatoBottomSheetFragment = TomatoBottomSheetFragment.newInstance()
                        tomatoBottomSheetFragment.show(
                            requireFragmentManager(),
                            "tomatoBottomSheetFragment"
                        )
                    }
                    else -> {

                    }
                }


            }
        }

        rootView.findViewById<ConstraintLayout>(R.id.cl_lock_schedule).setOnClickListener {
            if (checkRunState()) {

                // Same state handling again, opening the schedule sheet.
                when (PermissionUtil.getPermissionState(requireActivity(), true)) {
                    0 -> {

                        val scheduleBottomSheetFragment =
                            ScheduleBottomSheetFragment.newInstance()
                        scheduleBottomSheetFragment.show(
                            requireFragmentManager(),
                            "scheduleBottomSheetFragment"
                        )
                    }

                    1 -> {
                        startActivity(Intent(requireActivity(), PermissionActivity::class.java))
                    }
                    2 -> {

                        val scheduleBottomSheetFragment =
                            ScheduleBottomSheetFragment.newInstance()
                        scheduleBottomSheetFragment.show(
                            requireFragmentManager(),
                            "scheduleBottomSheetFragment"
                        )
                    }
                    else -> {

                    }
                }

            }
        }

        rootView.findViewById<ConstraintLayout>(R.id.cl_lock_white).setOnClickListener {
            if (checkRunState()) {
                // Opens the whitelist sheet with an empty argument; only the run-state check
                // applies here, with no permission switch.
                val whiteAppBottomSheetFragment = WhiteAppBottomSheetFragment.newInstance("")
                whiteAppBottomSheetFragment.show(
                    requireFragmentManager(),
                    "whiteBottomSheetFragment"
                )
            }
        }


        // Rebuilds the whitelist grid on each emission; the empty notice is visible only when the
        // list has no apps.
        viewModel.globalWhiteAppsLiveData.observe(viewLifecycleOwner) {
            if (it.size == 0) {
                rootView.findViewById<TextView>(R.id.tv_white_empty_notice).visibility =
                    View.VISIBLE
            } else {
                rootView.findViewById<TextView>(R.id.tv_white_empty_notice).visibility = View.GONE
            }
            globalWhiteList = it
            val gl: GridLayout = rootView.findViewById(R.id.gl_lock_white)

            // Clearing first keeps icons from piling up when the list is emitted again.
            gl.removeAllViews()
            for ((index, app) in it.withIndex()) {
                val item: View =
                    LayoutInflater.from(this.requireContext()).inflate(R.layout.item_gridlayout_selected, null)

                // Seven columns: item index 9 lands at row 9/7 = 1, column 9%7 = 2; weight 1f with
                // width 0 splits a row into equal columns.
                val param = GridLayout.LayoutParams(
                    GridLayout.spec(index / 7, 1f),
                    GridLayout.spec(index % 7, 1f)
                )
                param.width = 0
                val ivAppIcon = item.findViewById<ImageView>(R.id.iv_app_icon)
                ivAppIcon.setImageDrawable(getAppIcon(app.pkg))
                gl.addView(item, param)


            }

            // Pads the first row to seven cells with empty items: with 3 apps, i runs 0..3 and
            // fills positions 3 to 6; with 0 apps it adds 7; with 7 or more the range is empty and
            // nothing is added.
            for (i in 0..6 - it.size) {
                val item: View =
                    LayoutInflater.from(this.requireContext())
                        .inflate(R.layout.item_gridlayout_selected, null)
                val param = GridLayout.LayoutParams(
                    GridLayout.spec(((it.size + i) / 7), 1f),
                    GridLayout.spec((it.size + i) % 7, 1f)
                )
                param.width = 0
                gl.addView(item, param)
            }

        }

        // Keeps the latest installed-app list; it is only stored here.
        viewModel.allAppsInfo.observe(viewLifecycleOwner) {
            allAppInfoList = it
        }

        rootView.findViewById<TextView>(R.id.tv_lock_settings).setOnClickListener {
            if (checkRunState()) {
                startActivity(Intent(requireContext(), LockSettingActivity::class.java))
            }
        }


        //VIP卡片
        val constraintLayout = rootView.findViewById<ConstraintLayout>(R.id.cl_vip_lock)
        // Opens the VIP screen tagged with the source "LockFragmentCard" under the key from
        // VipIntentKeys, then records a boolean flag in SPUtils.
        constraintLayout.setOnClickListener { view: View? ->

            val vipIntent: Intent

            vipIntent = Intent(requireContext(), VIP2Activity::class.java)
            vipIntent.putExtra(VipIntentKeys.getFromExtraKey(), "LockFragmentCard")
            startActivity(vipIntent)

            SPUtils.getInstance().put("kl;kklklklkrkltkr;tk;ra", true)


        }
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment LockFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            LockFragment().apply {
                // Arguments survive re-creation of the fragment and are read back in onCreate.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    /**
     * Created lazily on first access with the shared factory; the first use comes from lazyInit or
     * refreshWellKnowWord.
     */
    private val viewModel: LockViewModel by viewModels { ViewModelFactoryHolder.factory(this.requireContext()) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_lock, container, false)
        return rootView
    }



    /**
     * Page end here pairs with page start in onResume, so the analytics agent can track time spent
     * on this tab.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(TAG);
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(TAG)
        // Refreshes the quote card every time the tab becomes visible.
        refreshWellKnowWord()

        // Minutes since midnight pick the image: 240 to 600 (04:00 to 10:00) gives morning, 600 to
        // 1200 gives normal, and anything else gives night. Shared boundaries go to the earlier
        // branch, so exactly 600 is morning and 1200 is normal; 22:30 gives 1350 and the night
        // image.
        val now = Calendar.getInstance()
        if (240 <= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE] && 600 >= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]) {
            rootView.findViewById<ImageView>(R.id.iv_punch_card)
                .setImageResource(R.drawable.ic_punch_card_morning)
        } else if (600 <= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE] && 1200 >= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]) {
            rootView.findViewById<ImageView>(R.id.iv_punch_card)
                .setImageResource(R.drawable.ic_punch_card_normal)
        } else if (0 <= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE] && 240 >= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE] || 1200 <= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE] && 1440 >= now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]) {
            rootView.findViewById<ImageView>(R.id.iv_punch_card)
                .setImageResource(R.drawable.ic_punch_card_night)
        }

        // Runs checkOpenAction off the main thread after each resume.
        checkOpenActionInBackground()

    }

    /**
     * Passes the fragment to checkOpenAction inside an IO coroutine in lifecycleScope, so the work
     * is cancelled when the fragment is destroyed.
     */
    private fun checkOpenActionInBackground() {

        lifecycleScope.launch(Dispatchers.IO) {
            checkOpenAction(this@LockFragment)
        }
    }

    /**
     * Loads the quote card from the repository and fills both the views and the fields used by the
     * like and share handlers.
     */
    private fun refreshWellKnowWord() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {

                // Stops before any request when the int stored under this key is missing (the
                // default is -1) or equals -1.
                if (SPUtils.getInstance().getInt("jlkjlijidsajlkjds", -1) == -1) {
                    return@launch
                }

                val response = viewModel.lockRepository.getWellKnowWord()
                withContext(Dispatchers.Main) {
                    // On 200 the data is dereferenced with !!, so a null body lands in the catch
                    // and only shows a toast.
                    if (response.code == 200) {
                        wordId = response.data!!.wellKnowWordRepositoryId
                        isStar = response.data!!.isStar
                        star = response.data!!.star
                        share = response.data!!.share
                        if (isStar) {
                            rootView.findViewById<ImageView>(R.id.iv_lock_like)
                                .setColorFilter(resources.getColor(R.color.colorRed))
                        } else {
                            rootView.findViewById<ImageView>(R.id.iv_lock_like)
                                .setColorFilter(resources.getColor(R.color.colorWhiteBackground))
                        }
                        rootView.findViewById<TextView>(R.id.tv_lock_card1_title).text =
                            "已加入" + response.data!!.hasJoinedDays + "天"
                        rootView.findViewById<TextView>(R.id.tv_lock_how_many).text =
                            "${response.data!!.onlineNumber}人锁机中"
                        rootView.findViewById<TextView>(R.id.tv_lock_words).text =
                            response.data!!.word.toString()
                        rootView.findViewById<TextView>(R.id.tv_lock_words_author).text =
                            "——${response.data!!.author}"
                        rootView.findViewById<TextView>(R.id.tv_lock_like_count).text =
                            response.data!!.star.toString()
                        rootView.findViewById<TextView>(R.id.tv_lock_share_count).text =
                            response.data!!.share.toString()
                        Glide.with(this@LockFragment).load(response.data!!.imgUrl)
                            .into(rootView.findViewById(R.id.imageView8))
                        // Caches quote text, author and image URL in SPUtils, then triggers an
                        // update of DenyUninstallAppWidget after these values are stored.
                        SPUtils.getInstance().put("qwdfdsfdfdfdf", response.data!!.word)
                        SPUtils.getInstance().put("hgffdjfjghfghf", response.data!!.author)
                        SPUtils.getInstance()
                            .put("erejkljkljkljkjkjkl", response.data!!.imgUrl)
                        DenyUninstallAppWidget.update(
                            requireContext(),
                            AppWidgetManager.getInstance(requireContext())
                        )
                    } else {
                        when (response.code) {
                            // Codes 20002 and 20003 clear the login cache on IO, show the server
                            // message, open LoginActivity and finish the host activity; other
                            // error codes change nothing.
                            20002, 20003 -> {
                                withContext(Dispatchers.IO) { clearLoginCache() }
                                ToastUtils.showShort(response.msg)
                                startActivity(
                                    Intent(
                                        requireContext(),
                                        LoginActivity::class.java
                                    )
                                )
                                requireActivity().finish()
                            }
                            else -> {

                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including the !! dereferences above, only shows the exception
                // message.
                ToastUtils.showShort(e.message)
            }
        }
    }

    /**
     * Marks a launch dialog message as read through ApiClient; a non-200 code shows the server
     * message, and any exception is swallowed, so callers never see an error.
     */
    suspend fun readLaunchMsg(launchDialogMsgId: Long) {
        try {
            val api = ApiClient.instance.getApi()
            val response = api.readLaunchDialogMsg(launchDialogMsgId)
            if (response.code != 200) {
                MyToastUtil.showInfo(requireContext(), response.msg)
            }
        } catch (e: Exception) {

        }
    }


    /**
     * Only calls the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
