/*
 * Shows a problem-feedback form, checks it, then uploads it with the attached pictures packed into
 * a zip. onCreate binds the views in initView, reads launch options and starts the base-data
 * request in initData, then wires every listener in initEvent; initEvent needs the imageAdapter
 * that initData creates. The server response fills the classify and job lists and pre-selects
 * their first entries. Popups update the shared selection ids and date fields. The confirm button
 * checks the form and runs ZipTask, which calls getFileZip off the UI thread and hands the zip
 * path to commit for the multipart POST. A successful POST finishes the activity.
 */
package com.ixvizo.questionfeedback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvizo.questionfeedback.adapter.ImageAdapter;
import com.ixvizo.questionfeedback.common.Constants;
import com.ixvizo.questionfeedback.entity.ClassifyEntity;
import com.ixvizo.questionfeedback.entity.JobEntity;
import com.ixvizo.questionfeedback.entity.SmallClassifyEntity;
import com.ixvizo.questionfeedback.net.HttpAPI;
import com.ixvizo.questionfeedback.utils.AppUtils;
import com.ixvizo.questionfeedback.utils.FileUtils;
import com.ixvizo.questionfeedback.utils.HarmonyUtils;
import com.ixvizo.questionfeedback.utils.InputTextLengthWatcher;
import com.ixvizo.questionfeedback.utils.JSONUtil;
import com.ixvizo.questionfeedback.utils.ListUtils;
import com.ixvizo.questionfeedback.utils.QuestionLogPrint;
import com.ixvizo.questionfeedback.utils.TextviewLengthWatcher;
import com.ixvizo.questionfeedback.utils.TimeUtils;
import com.ixvizo.questionfeedback.utils.ToastUtil;
import com.ixvizo.questionfeedback.utils.ValidatorUtils;
import com.ixvizo.questionfeedback.utils.ZipUtils;
import com.ixvizo.questionfeedback.view.CustomPopWindow;
import com.ixvizo.questionfeedback.view.EditTextWithScrollView;
import com.ixvizo.questionfeedback.view.TitleView;
import com.ixvizo.questionfeedback.view.imagepicker.utils.ImagePicker;
import com.ixvizo.questionfeedback.view.imagepicker.utils.UriUtils;
import com.ixvizo.questionfeedback.view.pickerview.DateTimePickerView;
import com.ixvizo.questionfeedback.view.pickerview.PickerView;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form state lives in fields shared by the listeners, the network callbacks and ZipTask. An id of
 * -1 means nothing is chosen yet, and the confirm handler rejects the form while any required id
 * is still -1.
 */
public class QuestionFeedbackActivity extends FragmentActivity {

    /**
     * One dialog field serves both the loading and the saving message. The show methods replace
     * it, so dismissProgressDlg always acts on whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;
    private TitleView mTvTitle;
    private RecyclerView mrcvpicselect;
    private RelativeLayout mrlquestiontimestart;
    private RelativeLayout mrlquestiontimeend;
    private RelativeLayout mrljob;
    private CheckBox mCkDeviceInfo;
    private LinearLayout mllDeviceInfo;
    private TextView mtvjob;
    private TextView mtvquestiontimestart;
    private TextView mtvquestiontimeend;
    private EditTextWithScrollView metquestiondetail;
    private EditText metsku;
    private EditText metmac;
    private EditText metname;
    private EditText metphoneoremail;
    private RelativeLayout mRlClassifyOne, mRlClassifyTwo;
    private Button mbtnconfirm;
    /**
     * Stays null until the base-data request succeeds or the user confirms a start time. The
     * confirm handler turns it into text inside a try, so a failed conversion leaves the start
     * time empty and shows the time tip.
     */
    private Calendar dateStart = null;
    /**
     * Same lifecycle as dateStart. It is set to the current time after base data loads, or to the
     * picker's Calendar when the end time is confirmed.
     */
    private Calendar dateEnd = null;
    private TextView mtvclassifyone, mtvclassifytwo, mtvquestiondetailnum;
    private TextView mtvtipclassify, mtvtipdetail, mtvtipsku, mtvtipmac, mtvtiptime, mtvtipjob, mtvtipname, mtvtipphoneemail;
    private TextView mtvtitle1, mtvtitle2, mtvtitle3, mtvtitle4, mtvtitle5;
    /**
     * Replaced as a whole by the base-data response. positionClassify indexes into this list, and
     * the classify popups read from it.
     */
    private List<ClassifyEntity> questionClassifies = new ArrayList<>();
    /**
     * Replaced as a whole by the base-data response. The job popup's confirm handler indexes it
     * with the picker position.
     */
    private List<JobEntity> jobs = new ArrayList<>();
    /**
     * Paths of the chosen pictures. The same list is passed to ImageAdapter at construction.
     * onActivityResult may swap in a new list from the picker, then pushes it to the adapter with
     * setDatas. getFileZip copies every entry into the zip folder.
     */
    private ArrayList<String> mImagePaths = new ArrayList<>();
    //图片选择相关
    private ImageAdapter imageAdapter;
    /**
     * Result code for the library image picker, which is used below Android 13.
     */
    private static final int REQUEST_SELECT_IMAGES_CODE = 1;
    /**
     * Result code for the system photo picker, which is used on Android 13 and later.
     */
    private static final int REQUEST_SYSTEM_SELECT_IMAGES_CODE = 2;
    /**
     * Each value stays -1 until base data supplies a default or a popup confirms a choice. The
     * confirm handler treats -1 as missing.
     */
    private int classifyOneId = -1, classifyTwoId = -1, jobId = -1;
    /**
     * Index in questionClassifies of the current top-level choice. It stays -1 until base data
     * arrives, which blocks the second-level popup until then.
     */
    private int positionClassify = -1;
    /**
     * Time of the last confirm tap in milliseconds, used to debounce submission.
     */
    private long lastClickTime;
    /**
     * Bundle key for the user id. The id is sent as uid when the form is submitted.
     */
    public static String OPPLEID = "ixvizoId";
    /**
     * Bundle key for a base URL. When present, it overrides both the QA and the product URL
     * constants.
     */
    public static String BASEURL = "baseUrl";

    /**
     * An empty value makes commit send uid 0.
     */
    private String ixvizoId = "";
    private static final String TAG = "Question";

    private static final String KEY_ENV = "env";
    /**
     * Sent as the env parameter. It keeps 3 unless the launch bundle is present. In that case it
     * is read with getDouble, which yields 0 when the key is absent.
     */
    private int env=3;

    /**
     * requestFeature must run before setContentView, because Android rejects window features once
     * content has been added. The three init steps then run in a fixed order: views first, then
     * data and the adapter, then the listeners that use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        setContentView(R.layout.activity_questionfeedback);
        initView();
        initData();
        initEvent();
    }

    /**
     * Caches every view the form uses. All later steps read these fields, so this must run before
     * initData and initEvent.
     */
    private void initView() {
        mTvTitle = findViewById(R.id.title);
        mtvquestiontimestart = findViewById(R.id.tv_questiontimestart);
        mtvquestiontimeend = findViewById(R.id.tv_questiontimeend);
        mllDeviceInfo = findViewById(R.id.ll_deviceinfo);
        mCkDeviceInfo = findViewById(R.id.ck_deviceinfo);
        mRlClassifyOne = findViewById(R.id.rl_classifyone);
        mRlClassifyTwo = findViewById(R.id.rl_classifytwo);
        mrlquestiontimestart = findViewById(R.id.rl_questiontimestart);
        mrlquestiontimeend = findViewById(R.id.rl_questiontimeend);
        mrljob = findViewById(R.id.rl_job);
        mtvclassifyone = findViewById(R.id.tv_classifyone);
        mtvclassifytwo = findViewById(R.id.tv_classifytwo);
        mtvjob = findViewById(R.id.tv_job);
        mrcvpicselect = findViewById(R.id.rcv_picselect);
        mtvquestiondetailnum = findViewById(R.id.tv_questiondetail_num);
        metquestiondetail = findViewById(R.id.et_questiondetail);
        mbtnconfirm = findViewById(R.id.btn_confirm);
        metsku = findViewById(R.id.et_sku);
        metmac = findViewById(R.id.et_mac);
        metname = findViewById(R.id.et_name);
        metphoneoremail = findViewById(R.id.et_phoneoremail);
        mtvtipclassify = findViewById(R.id.tv_tipclassify);
        mtvtipdetail = findViewById(R.id.tv_tipdetail);
        mtvtipsku = findViewById(R.id.tv_tipsku);
        mtvtipmac = findViewById(R.id.tv_tipmac);
        mtvtiptime = findViewById(R.id.tv_tiptime);
        mtvtipjob = findViewById(R.id.tv_tipjob);
        mtvtipname = findViewById(R.id.tv_tipname);
        mtvtipphoneemail = findViewById(R.id.tv_tipphoneemail);
        mtvtitle1 = findViewById(R.id.tv_title1);
        mtvtitle2 = findViewById(R.id.tv_title2);
        mtvtitle3 = findViewById(R.id.tv_title3);
        mtvtitle4 = findViewById(R.id.tv_title4);
        mtvtitle5 = findViewById(R.id.tv_title5);
    }

    /**
     * Configures the title bar, applies launch options from the "params" bundle, starts the
     * base-data request, numbers the section titles and attaches the image grid adapter.
     */
    private void initData() {
        mTvTitle.setZoomInRate(2);
        // In right-to-left layouts the back button sits on the right with a mirrored icon.
        // Otherwise it sits on the left.
        if (!AppUtils.isRTL(getApplicationContext())) {
            mTvTitle.setLeftButton("", R.drawable.back, null);
        } else {
            mTvTitle.setRightButton("", R.drawable.back_right, null);
        }
        Intent intent = getIntent();
        if (intent!=null){
            Bundle bundle=intent.getBundleExtra("params");
            if (bundle!=null){
                ixvizoId=bundle.getString(OPPLEID);
                // The value arrives as a double and is truncated to int, so 2.0 becomes 2. A
                // missing key gives getDouble's default of 0.0, which makes env 0.
                env= (int) bundle.getDouble(KEY_ENV);
                String baseUrl=bundle.getString(BASEURL);
                // The overrides below write static fields, so every later request in the process
                // uses this URL, whichever environment Constants picks.
                if (!TextUtils.isEmpty(baseUrl)){
                    //覆盖baseUrl
                    Constants.BASEURL_QA=baseUrl;
                    Constants.BASEURL_PRODUCT=baseUrl;
                }
            }
        }
        // The request is asynchronous. Its result is applied on the UI thread after this method
        // and initEvent have already run.
        downloadQuestionBaseData();
        mtvtitle1.setText("1、" + getResources().getString(R.string.problem_classify));
        mtvtitle2.setText("2、" + getResources().getString(R.string.problem_decription));
        mtvtitle3.setText("3、" + getResources().getString(R.string.device_info));
        mtvtitle4.setText("4、" + getResources().getString(R.string.problem_occur_time));
        mtvtitle5.setText("5、" + getResources().getString(R.string.user_info));

        // A vertical grid of three columns, which matches the three-picture limit given to both
        // pickers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mrcvpicselect.setLayoutManager(gridLayoutManager);

        imageAdapter = new ImageAdapter(QuestionFeedbackActivity.this, mImagePaths);
        mrcvpicselect.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Registers the live-validation watchers, the popup openers, the image picker handlers and the
     * submit handler. The tip rules here match the checks the confirm handler repeats at submit
     * time.
     */
    private void initEvent() {
        InputTextLengthWatcher.InputContentLengthCallback inputCallback = new InputTextLengthWatcher.InputContentLengthCallback() {
            @Override
            public void onInputContentLengthChanged(EditText editText, String inputContent, int length) {
                // One callback serves all five edit texts, so it dispatches on the view id to
                // decide which tip to update.
                int viewId = editText.getId();
                if (viewId == R.id.et_questiondetail) {
                    // Shows the running count against Constants.NUM500. For example, 12 characters
                    // show "12/" followed by that constant. The detail tip is hidden once any text
                    // exists.
                    mtvquestiondetailnum.setText(length + "/" + Constants.NUM500);
                    mtvtipdetail.setVisibility(length != 0 ? View.INVISIBLE : View.VISIBLE);
                } else if (viewId == R.id.et_sku) {
                    // The SKU tip only matters when the device-info section is checked. It shows
                    // while the text is shorter than Constants.NUM8, the same rule the confirm
                    // handler applies.
                    mtvtipsku.setVisibility(mCkDeviceInfo.isChecked() && length < Constants.NUM8 ? View.VISIBLE : View.INVISIBLE);
                } else if (viewId == R.id.et_mac) {
                    // The MAC tip shows only for an empty MAC while the device-info section is
                    // checked.
                    mtvtipmac.setVisibility(mCkDeviceInfo.isChecked() && length == 0 ? View.VISIBLE : View.INVISIBLE);
                } else if (viewId == R.id.et_name) {
                    mtvtipname.setVisibility(length != 0 ? View.INVISIBLE : View.VISIBLE);
                } else if (viewId == R.id.et_phoneoremail) {
                    // The contact tip is hidden as soon as either validator accepts the text, so
                    // one field takes a phone number or an email.
                    mtvtipphoneemail.setVisibility((ValidatorUtils.isEmail(inputContent) || ValidatorUtils.isPhone(inputContent)) ? View.INVISIBLE : View.VISIBLE);
                }

            }
        };
        TextviewLengthWatcher.TextviewContentLengthCallback contentLengthCallback = new TextviewLengthWatcher.TextviewContentLengthCallback() {
            @Override
            public void onTextviewContentLengthChanged(TextView textView, String inputContent, int length) {
                // The TextView watchers fire on programmatic setText too. Defaults filled in after
                // the download, and popup confirms, therefore update these tips without any
                // typing.
                int viewId = textView.getId();
                if (viewId == R.id.tv_classifyone) {


                } else if (viewId == R.id.tv_classifytwo) {
                    // The classify tip follows the second-level text. When a new top-level choice
                    // clears that text, the tip appears.
                    mtvtipclassify.setVisibility(length != 0 ? View.INVISIBLE : View.VISIBLE);
                } else if (viewId == R.id.tv_questiontimestart) {

                } else if (viewId == R.id.tv_questiontimeend) {
                    // Only the end-time label drives the time tip.
                    mtvtiptime.setVisibility(length != 0 ? View.INVISIBLE : View.VISIBLE);
                } else if (viewId == R.id.tv_job) {
                    mtvtipjob.setVisibility(length != 0 ? View.INVISIBLE : View.VISIBLE);
                }

            }
        };
        // Constants.NUM_MAX is passed as the limit for the picker-driven labels.
        mtvclassifyone.addTextChangedListener(new TextviewLengthWatcher(mtvclassifyone, Constants.NUM_MAX, contentLengthCallback));
        mtvclassifytwo.addTextChangedListener(new TextviewLengthWatcher(mtvclassifytwo, Constants.NUM_MAX, contentLengthCallback));
        mtvquestiontimestart.addTextChangedListener(new TextviewLengthWatcher(mtvquestiontimestart, Constants.NUM_MAX, contentLengthCallback));
        mtvquestiontimeend.addTextChangedListener(new TextviewLengthWatcher(mtvquestiontimeend, Constants.NUM_MAX, contentLengthCallback));
        mtvjob.addTextChangedListener(new TextviewLengthWatcher(mtvjob, Constants.NUM_MAX, contentLengthCallback));

        //输入监听
        metquestiondetail.addTextChangedListener(new InputTextLengthWatcher(metquestiondetail, Constants.NUM500, inputCallback));
        // Constants.NUM8 is passed as the SKU limit, the same constant the SKU tip compares
        // against.
        metsku.addTextChangedListener(new InputTextLengthWatcher(metsku, Constants.NUM8, inputCallback));
        metmac.addTextChangedListener(new InputTextLengthWatcher(metmac, Constants.NUM_MAX, inputCallback));
        metname.addTextChangedListener(new InputTextLengthWatcher(metname, Constants.NUM_MAX, inputCallback));
        metphoneoremail.addTextChangedListener(new InputTextLengthWatcher(metphoneoremail, Constants.NUM_MAX, inputCallback));

        mRlClassifyOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the field list as it stands now. Before the download returns it is still
                // the empty initial list.
                initpopClassifyOne(questionClassifies);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        mRlClassifyTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before base data arrives positionClassify is -1, so a tap here opens nothing.
                if (positionClassify != -1) {
                    initpopClassifyTwo(questionClassifies.get(positionClassify).getSubs());
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mCkDeviceInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE collapses the SKU and MAC block. The SKU and MAC checks are skipped while
                // the box is unchecked.
                mllDeviceInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
            }
        });
        mrljob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initpopJob(jobs);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        imageAdapter.setOnItemClickListener(new ImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String imagePath, int position) {
                // Drops empty-string placeholders before the list is handed to the picker as
                // history. The i-- re-checks the element that shifted into the removed slot. For
                // example, ["", "a"] removes index 0, then i becomes 0 again and checks "a".
                for (int i = 0; i < mImagePaths.size(); i++) {
                    String path = mImagePaths.get(i);
                    if ("".equals(path)) {
                        mImagePaths.remove(i);
                        i--;
                    }
                }
                QuestionLogPrint.d("历史选择" + mImagePaths);
                // Android 13 and later use the system photo picker capped at 3, and its result
                // comes back under REQUEST_SYSTEM_SELECT_IMAGES_CODE. Older versions use the
                // bundled ImagePicker with camera and video shown and the current paths as
                // history, and its result comes back under REQUEST_SELECT_IMAGES_CODE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent selectImages = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    selectImages.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 3);
                    startActivityForResult(selectImages, REQUEST_SYSTEM_SELECT_IMAGES_CODE);
                } else {
                    ImagePicker.getInstance()
                            .setTitle(getResources().getString(R.string.album))//设置标题
                            .showCamera(true)//设置是否显示拍照按钮
                            .showImage(true)//设置是否展示图片
                            .showVideo(true)//设置是否展示视频
                            .filterGif(false)//设置是否过滤gif图片
                            .setMaxCount(3)//设置最大选择图片数目
                            .setSingleType(false).setImagePaths(mImagePaths)//设置历史选择记录
                            .start(QuestionFeedbackActivity.this, REQUEST_SELECT_IMAGES_CODE);//REQUEST_SELECT_IMAGES_CODE为Intent调用的requestCode

                }
            }

            @Override
            public void onItemDeleteClick(View view, String imagePath, int position) {
                // Removes the tapped entry from the adapter's own list and pushes it back so the
                // grid redraws without that picture.
                List<String> datas = imageAdapter.getDatas();
                datas.remove(position);
                imageAdapter.setDatas(datas);
                imageAdapter.notifyDataSetChanged();
            }
        });
        mrlquestiontimestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initpopTime(true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mrlquestiontimeend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initpopTime(false);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mbtnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 1000 ms apart are ignored, and an ignored tap still resets
                // lastClickTime. With taps at 0, 600 and 1300 ms, the tap at 600 is ignored (600 <
                // 1000) and the tap at 1300 is ignored too, because 1300 - 600 = 700.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 1000) {
                    lastClickTime = currentTime;
                    QuestionLogPrint.d("点击过快，不响应");
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                lastClickTime = currentTime;
                // Every input is captured into a final local. The zip callback runs later, and
                // these keep the values as they stood at the moment of the tap.
                final int classifyOneIdValue = classifyOneId;
                final int classifyTwoIdValue = classifyTwoId;
                final String classifyDetail = metquestiondetail.getText().toString();
                imageAdapter.getDatas();
                final String questionSku = metsku.getText().toString();
                final String questionMac = metmac.getText().toString();
                String startDateText = "";
                String endDateText = "";
                try {
                    // Uses TimeUtils.calendarToString2 for the upload text, while the labels use
                    // calendarToString. A failed conversion leaves the text empty, which counts as
                    // a missing time below.
                    startDateText = TimeUtils.calendarToString2(dateStart);
                    endDateText = TimeUtils.calendarToString2(dateEnd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String startTime = startDateText;
                final String endTime = endDateText;

                final int questionJobId = jobId;
                final String questionName = metname.getText().toString();
                final String questionPhoneMail = metphoneoremail.getText().toString();

                // Every tip is updated at once, so all invalid fields are marked together. The
                // toast below names only the first failure, in the order classify, detail, SKU,
                // MAC, time, job, name, contact.
                mtvtipclassify.setVisibility((classifyOneIdValue == -1 || classifyTwoIdValue == -1) ? View.VISIBLE : View.INVISIBLE);
                mtvtipdetail.setVisibility(classifyDetail.equals("") ? View.VISIBLE : View.INVISIBLE);
                mtvtipsku.setVisibility(mCkDeviceInfo.isChecked() && (questionSku.equals("") || questionSku.length() < Constants.NUM8) ? View.VISIBLE : View.INVISIBLE);
                mtvtipmac.setVisibility(mCkDeviceInfo.isChecked() && questionMac.equals("") ? View.VISIBLE : View.INVISIBLE);
                mtvtiptime.setVisibility((startTime.equals("") || endTime.equals("")) ? View.VISIBLE : View.INVISIBLE);
                mtvtipjob.setVisibility((jobId == -1) ? View.VISIBLE : View.INVISIBLE);
                mtvtipname.setVisibility(questionName.equals("") ? View.VISIBLE : View.INVISIBLE);
                mtvtipphoneemail.setVisibility((ValidatorUtils.isEmail(questionPhoneMail) || ValidatorUtils.isPhone(questionPhoneMail)) ? View.INVISIBLE : View.VISIBLE);
                String toastMsg;
                // An else-if chain picks the toast for the first failing check. Only when every
                // check passes does the form move on to zipping and uploading.
                if (classifyOneIdValue == -1 || classifyTwoIdValue == -1) {
                    toastMsg = getResources().getString(R.string.select_problem_classify);
                } else if (classifyDetail.equals("")) {
                    toastMsg = getResources().getString(R.string.input_detail_description);
                } else if (mCkDeviceInfo.isChecked() && (questionSku.equals("") || questionSku.length() < Constants.NUM8)) {
                    toastMsg = getResources().getString(R.string.input_sku_description);
                } else if (mCkDeviceInfo.isChecked() && questionMac.equals("")) {
                    toastMsg = getResources().getString(R.string.input_mac_description);
                } else if (startTime.equals("") || endTime.equals("")) {
                    toastMsg = getResources().getString(R.string.input_right_time);
                } else if (jobId == -1) {
                    toastMsg = getResources().getString(R.string.please_select_position);
                } else if (questionName.equals("")) {
                    toastMsg = getResources().getString(R.string.please_input_name);
                } else if (!ValidatorUtils.isEmail(questionPhoneMail) && !ValidatorUtils.isPhone(questionPhoneMail)) {
                    toastMsg = getResources().getString(R.string.input_right_phone_mail);
                } else {
                    // The saving dialog stays up through both zipping and uploading. It is
                    // dismissed only in commit's success or failure callback.
                    showProgressDlg();
                    //生成zip包
                    new ZipTask(QuestionFeedbackActivity.this, new ZipTask.ZipCallBack() {
                        @Override
                        public void onZipEnd(String filePath) {
                            // ZipTask delivers this callback from onPostExecute on the UI thread.
                            // The upload therefore starts after the zip exists, or with an empty
                            // path if zipping failed.
                            commit(classifyOneIdValue, classifyTwoIdValue, classifyDetail, questionMac, questionSku, startTime, endTime, questionJobId, questionName, questionPhoneMail, filePath);
                        }
                    }).execute();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    // Returns early so the validation toast below is not shown on a successful
                    // submit.
                    return;
                }
                ToastUtil.show(QuestionFeedbackActivity.this, toastMsg);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * 获取问题基础数据
     */
    private void downloadQuestionBaseData() {
        // Shows the loading dialog until either callback dismisses it.
        showLoadingProgressDlg();
        Map<String, Object> headers = new HashMap<String, Object>(1);
        // Sends the device language so the server can return names in that language.
        headers.put("lang", AppUtils.getDefaultLanguage(getApplicationContext()));
        HttpAPI.getInstance().get(Constants.getDataUrl(this), headers, new HttpAPI.RequestCallback() {
            @Override
            public void onSuccess(int status, String response) {
                // The response nests the lists: "data" holds "qu" (the classify tree) and "job".
                // Each level is parsed as its own string before being turned into entity lists.
                String result = JSONUtil.getString(JSONUtil.parse(response), "data");
                String classify = JSONUtil.getString(JSONUtil.parse(result), "qu");
                String job = JSONUtil.getString(JSONUtil.parse(result), "job");

                // Both fields are reassigned here, before the UI-thread hop, so the popups and
                // confirm handlers from then on see the server lists.
                questionClassifies = JSONUtil.parseToList(classify, ClassifyEntity.class);
                jobs = JSONUtil.parseToList(job, JobEntity.class);

                QuestionFeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDlg();
                        // Pre-selects the first classify and, if it has subs, its first sub.
                        // positionClassify 0 then enables the second-level popup. Without subs the
                        // classify id stays -1 and the classify tip remains.
                        if (ListUtils.isNotEmpty(questionClassifies)) {
                            positionClassify = 0;
                            ClassifyEntity oneEntity = questionClassifies.get(0);
                            classifyOneId = oneEntity.getId();
                            mtvclassifyone.setText(oneEntity.getName());
                            if (ListUtils.isNotEmpty(oneEntity.getSubs())) {
                                SmallClassifyEntity twoEntity = oneEntity.getSubs().get(0);
                                classifyTwoId = twoEntity.getId();
                                mtvclassifytwo.setText(twoEntity.getName());
                            }
                            mRlClassifyTwo.setVisibility(View.VISIBLE);
                        }
                        // Pre-selects the first job so the job field starts valid.
                        if (ListUtils.isNotEmpty(jobs)) {
                            JobEntity entity = jobs.get(0);
                            jobId = entity.getId();
                            mtvjob.setText(entity.getName());
                        }
                        // The default window runs from TimeUtils.getCurrentTimeLessFiveMin to now.
                        // Both Calendars feed the labels here and the upload text later.
                        dateStart = TimeUtils.getCurrentTimeLessFiveMin();
                        dateEnd = TimeUtils.getCurrentTime();
                        try {
                            mtvquestiontimestart.setText(getResources().getText(R.string.begin_time) + TimeUtils.calendarToString(dateStart));
                            mtvquestiontimeend.setText(getResources().getText(R.string.end_time) + TimeUtils.calendarToString(dateEnd));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }

            @Override
            public void onFailure(int errno, Exception exception) {
                QuestionFeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDlg();
                    }
                });
                QuestionLogPrint.d("fail:" + exception.getMessage() + errno);
            }

        });
    }

    //问题分类1
    private void initpopClassifyOne(List<ClassifyEntity> classifys) {
        // Inflates the shared picker popup, loads it with the top-level classifies and anchors it
        // under the first classify row. Cancel only dismisses it.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_question, null);
        final PickerView mpickview = view.findViewById(R.id.pickview);
        TextView mTvCancel = view.findViewById(R.id.tv_cancel);
        TextView mTvConfirm = view.findViewById(R.id.tv_confirm);
        mpickview.setItems(classifys, null);
        final CustomPopWindow mpopquestion = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(view)
                .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .enableBackgroundDark(true)//弹出popWindow时，背景是否变暗
                .setTouchable(true)//PopupWindow 是否可点击
                .setOutsideTouchable(true)//是否PopupWindow 以外触摸dissmiss
                .setBgDarkAlpha(0.7f)
                .create()
                .showAsDropDown(mRlClassifyOne, 0, 0);//显示位置
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss
                mpopquestion.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker position indexes questionClassifies, the same list the click listener
                // passed in, so the position and the entity line up.
                if (ListUtils.isNotEmpty(questionClassifies)) {
                    int itemposition = mpickview.getSelectedItemPosition();
                    String item = questionClassifies.get(itemposition).getName();
                    classifyOneId = questionClassifies.get(itemposition).getId();
                    // Picking a different top-level classify clears the second-level choice. Its
                    // text watcher then shows the classify tip until a sub is chosen again.
                    if (itemposition != positionClassify) {
                        positionClassify = itemposition;
                        classifyTwoId = -1;
                        mtvclassifytwo.setText("");
                    }
                    mtvclassifyone.setText(item);
                    mRlClassifyTwo.setVisibility(View.VISIBLE);
                }
                mpopquestion.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    //问题分类2
    private void initpopClassifyTwo(List<SmallClassifyEntity> classifys) {
        // Same popup as the top-level one, filled with the subs of the classify at
        // positionClassify and anchored under the second classify row.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_question, null);
        final PickerView mpickview = view.findViewById(R.id.pickview);
        TextView mTvCancel = view.findViewById(R.id.tv_cancel);
        TextView mTvConfirm = view.findViewById(R.id.tv_confirm);
        mpickview.setItems(classifys, null);
        final CustomPopWindow mpopquestion = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(view)
                .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .enableBackgroundDark(true)//弹出popWindow时，背景是否变暗
                .setTouchable(true)//PopupWindow 是否可点击
                .setOutsideTouchable(true)//是否PopupWindow 以外触摸dissmiss
                .setBgDarkAlpha(0.7f)
                .create()
                .showAsDropDown(mRlClassifyTwo, 0, 0);//显示位置
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss
                mpopquestion.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the subs through positionClassify, so the picked position maps into the
                // same sub list that filled the picker.
                if (ListUtils.isNotEmpty(questionClassifies) && ListUtils.isNotEmpty(questionClassifies.get(positionClassify).getSubs())) {
                    int itemposition = mpickview.getSelectedItemPosition();
                    String item = questionClassifies.get(positionClassify).getSubs().get(itemposition).getName();
                    classifyTwoId = questionClassifies.get(positionClassify).getSubs().get(itemposition).getId();
                    mtvclassifytwo.setText(item);
                }
                mpopquestion.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    //工作
    private void initpopJob(List<JobEntity> jobs) {
        // The parameter shadows the field. The confirm handler reads the field through
        // QuestionFeedbackActivity.this.jobs, which is the list the listener passed in.
        View view = LayoutInflater.from(this).inflate(R.layout.pop_question, null);
        final PickerView mpickview = view.findViewById(R.id.pickview);
        TextView mTvCancel = view.findViewById(R.id.tv_cancel);
        TextView mTvConfirm = view.findViewById(R.id.tv_confirm);
        mpickview.setItems(jobs, null);
        final CustomPopWindow mpopquestion = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(view)
                .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .enableBackgroundDark(true)//弹出popWindow时，背景是否变暗
                .setTouchable(true)//PopupWindow 是否可点击
                .setOutsideTouchable(true)//是否PopupWindow 以外触摸dissmiss
                .setBgDarkAlpha(0.7f)
                .create()
                .showAsDropDown(mrljob, 0, 0);//显示位置
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss
                mpopquestion.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes jobId and the label together. The label change clears the job tip through
                // its watcher.
                if (ListUtils.isNotEmpty(QuestionFeedbackActivity.this.jobs)) {
                    int itemposition = mpickview.getSelectedItemPosition();
                    String item = QuestionFeedbackActivity.this.jobs.get(itemposition).getName();
                    jobId = QuestionFeedbackActivity.this.jobs.get(itemposition).getId();
                    mtvjob.setText(item);
                }
                mpopquestion.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    //时间
    private void initpopTime(boolean isstart) {
        // Both the start and the end time use one date-time popup, and isstart decides which field
        // a confirm updates.
        View poptimeview = LayoutInflater.from(QuestionFeedbackActivity.this)
                .inflate(R.layout.pop_questiontime, null);
        final TextView mTvCancel = poptimeview.findViewById(R.id.tv_cancel);
        final TextView mTVconfirm = poptimeview.findViewById(R.id.tv_confirm);
        final DateTimePickerView mdatePickerView = poptimeview.findViewById(R.id.datePickerView);
        //月份从0开始
        Calendar startCal = new GregorianCalendar(2017, 6, 27, 21, 30);
        // The picker range runs from this fixed start up to now, so future times cannot be chosen.
        mdatePickerView.setStartDate(startCal);
        Calendar endCal = Calendar.getInstance();
        mdatePickerView.setEndDate(endCal);
        // The wheel always opens at the current moment, not at the previously chosen time.
        mdatePickerView.setSelectedDate(Calendar.getInstance());

        final CustomPopWindow mpoptime = new CustomPopWindow.PopupWindowBuilder(QuestionFeedbackActivity.this)
                .setView(poptimeview)
                .size(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                .enableBackgroundDark(true)//弹出popWindow时，背景是否变暗
                .setTouchable(true)//PopupWindow 是否可点击
                .setBgDarkAlpha(0.7f)
                .create()
                .showAsDropDown(mrlquestiontimeend, 0, 0);//显示位置
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss
                mpoptime.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        mTVconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar selectCal = mdatePickerView.getSelectedDate();
                try {
                    // The formatted string is built before either field changes. If formatting
                    // throws, neither the label nor the Calendar is updated, and the popup still
                    // closes.
                    String time = TimeUtils.calendarToString(selectCal);
                    if (isstart) {
                        mtvquestiontimestart.setText(getResources().getText(R.string.begin_time) + time);
                        // Keeps the picker's Calendar object itself, and the submit handler
                        // formats it later.
                        dateStart = selectCal;
                    } else {
                        mtvquestiontimeend.setText(getResources().getText(R.string.end_time) + time);
                        dateEnd = selectCal;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                mpoptime.dissmiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The library picker returns its selection under "selectItems". That list replaces the
        // mImagePaths reference, then empty placeholders are dropped with the same i-- re-check
        // used before launching the picker.
        if (requestCode == REQUEST_SELECT_IMAGES_CODE && resultCode == RESULT_OK) {
            mImagePaths = data.getStringArrayListExtra("selectItems");  //获取返回的图片列表
            for (int i = 0; i < mImagePaths.size(); i++) {
                String path = mImagePaths.get(i);
                if ("".equals(path)) {
                    mImagePaths.remove(i);
                    i--;
                }
            }
            QuestionLogPrint.d("刷新页面" + mImagePaths.toString());
            // The adapter gets the new list, because mImagePaths now points to a different object
            // than the one given at construction.
            imageAdapter.setDatas(mImagePaths);
            imageAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_SYSTEM_SELECT_IMAGES_CODE && resultCode == RESULT_OK) {
            // The system picker result replaces the whole selection. Each returned Uri is turned
            // into a string through UriUtils.getAppSpecificStorageUri before it is stored.
            mImagePaths.clear();
            for (int i = 0; i < data.getClipData().getItemCount(); ++i) {
                String path = UriUtils.getAppSpecificStorageUri(data.getClipData().getItemAt(i).getUri(), this).toString();
                mImagePaths.add(path);
            }
            imageAdapter.setDatas(mImagePaths);
            imageAdapter.notifyDataSetChanged();

        }
    }


    /**
     * Runs on ZipTask's background thread. It empties and recreates the picture folder, calls
     * FileUtils.checkMaxSize, copies every selected image into the folder, then zips
     * FileUtils.path into a dated file under FileUtils.pathBase. It returns that file's path, or
     * "" if zipping throws.
     */
    public String getFileZip() {
        FileUtils.deleteSDFile(new File(FileUtils.pathPic));
        FileUtils.creatFileDir(FileUtils.pathPic);
        FileUtils.checkMaxSize();
        if (ListUtils.isNotEmpty(mImagePaths)) {
            for (String path : mImagePaths) {
                if (path.startsWith("file://")) {
                    path = path.replace("file://", "");
                }
                File file = new File(path);
                try {
                    // Each copy keeps only the source file name, so two images with the same name
                    // end up as one file. A failed copy is logged and skipped, and the remaining
                    // images are still copied.
                    FileUtils.copyFile(path, FileUtils.pathPic + file.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //zip
        try {
            // The name is the current date from calendarToStringYYYYMMDD followed by
            // Constants.LOG_IMAGE_FILENAME, so each day gets the same name.
            String zipFileName = TimeUtils.calendarToStringYYYYMMDD(TimeUtils.getCurrentTime()) + Constants.LOG_IMAGE_FILENAME;
            ZipUtils.ZipFolder(FileUtils.path, FileUtils.pathBase + zipFileName);
            return FileUtils.pathBase + zipFileName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("netlog-error", String.valueOf(e.getMessage()));
            return "";
        }
    }

    /**
     * Builds the upload parameters from the captured form values, the device and app details, and
     * the zip file, then posts them with the language header. Success clears the local log and
     * picture folders and closes the screen. Failure keeps the form open for another try.
     */
    public void commit(int classifyOneIdValue, int classifyTwoIdValue, String classifyDetail, String questionMac,
                       String questionSku, String startTime, String endTime, int questionJobId, String questionName,
                       String questionPhoneMail, String zipFilePath) {
        Map<String, Object> params = new HashMap<>();
        // uid is 0 when no ixvizoId was passed. Otherwise ixvizoId must be a decimal integer string,
        // because Integer.valueOf throws NumberFormatException for anything else.
        if (TextUtils.isEmpty(ixvizoId)) {
            params.put("uid", 0);
        } else {
            params.put("uid", Integer.valueOf(ixvizoId));
        }
        params.put("qu_cls", classifyOneIdValue);
        params.put("qu_sub_cls", classifyTwoIdValue);
        params.put("qu_desc", classifyDetail);
        params.put("qu_mac", questionMac);
        params.put("qu_sku", questionSku);
        params.put("sdate", startTime);
        params.put("edate", endTime);
        params.put("job", questionJobId);
        params.put("name", questionName);
        params.put("contact", questionPhoneMail);
        // Device manufacturer and model come from Build and go along with every submission.
        params.put("brand", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        params.put("version", AppUtils.getAppVersion(this));
        // On HarmonyOS the system field reports Constants.HARMONY with the Harmony version.
        // Otherwise it reports Constants.ANDROID with the Android release.
        params.put("system", HarmonyUtils.isHarmonyOs() ? (Constants.HARMONY + " " + HarmonyUtils.getHarmonyVersion()) : (Constants.ANDROID + " " + Build.VERSION.RELEASE));
        params.put("platform", AppUtils.getAppType(this));
        params.put("env", env);
        // The zip is passed as a File value, so HttpAPI sends it as the "logs" part of the
        // request.
        params.put("logs", new File(zipFilePath));
        Map<String, Object> headers = new HashMap<String, Object>(1);
        headers.put("lang", AppUtils.getDefaultLanguage(getApplicationContext()));
        HttpAPI.getInstance().post(Constants.getUpdatequestioUrl(this), headers, params, new HttpAPI.RequestCallback() {

            @Override
            public void onSuccess(int status, String response) {
                // The server's "desc" text is shown as the success toast.
                String result = JSONUtil.getString(response, "desc");
                QuestionLogPrint.d("desc:" + result);
                QuestionFeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //清空日志文件
                        FileUtils.deleteSDFile(new File(FileUtils.pathPic));
                        FileUtils.deleteSDFile(new File(FileUtils.pathLog));
                        //文件夹创建
                        FileUtils.creatFileDir(FileUtils.pathBase);
                        FileUtils.creatFileDir(FileUtils.path);
                        FileUtils.creatFileDir(FileUtils.pathLog);
                        FileUtils.creatFileDir(FileUtils.pathPic);
                        dismissProgressDlg();
                        ToastUtil.show(QuestionFeedbackActivity.this, result);
                        // The activity only finishes on success. This happens after the dialog is
                        // dismissed and the toast is queued.
                        finish();
                    }
                });

            }

            @Override
            public void onFailure(final int errno, final Exception exception) {
                QuestionLogPrint.d("fail:" + exception.getMessage() + errno);
                QuestionFeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgressDlg();
                        // errno -1 shows a generic system-error string. Any other failure shows
                        // the exception message.
                        String msg = (errno == -1) ? getString(R.string.tip_http_normal_sys_wrong) : exception.getMessage();
                        ToastUtil.show(QuestionFeedbackActivity.this, msg);
                    }
                });
            }

        });
    }


    /**
     * Dismisses any visible dialog first so two never stack. It shows the new one only while the
     * activity is alive, because showing a dialog on a finishing activity can throw.
     */
    private void showProgressDlg() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.saving));
        progressDialog.setCanceledOnTouchOutside(false);
        if (!isDestroyed() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Same as showProgressDlg, with the loading message used during the base-data request.
     */
    private void showLoadingProgressDlg() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);
        if (!isDestroyed() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Skipped once the activity is destroyed or finishing, since late network callbacks can arrive
     * after the screen is closed.
     */
    private void dismissProgressDlg() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 异步生成zip包
     */
    public static class ZipTask extends AsyncTask<Void, Void, String> {
        /**
         * A weak reference lets the activity be collected while zipping runs. If it has been
         * collected, doInBackground returns "" and the callback still receives that empty path.
         */
        private final WeakReference<QuestionFeedbackActivity> weakReference;
        /**
         * Called once from onPostExecute, then cleared.
         */
        private ZipCallBack zipCallBack;

        /**
         * Takes the activity whose getFileZip does the work and the callback that receives the zip
         * path.
         */
        public ZipTask(QuestionFeedbackActivity questionFeedbackActivity, ZipCallBack zipCallBack) {
            this.weakReference = new WeakReference<>(questionFeedbackActivity);
            this.zipCallBack = zipCallBack;
        }

        @Override
        protected String doInBackground(Void... params) {
            String zipFile = "";
            // The zip is built only if the activity still exists when the background work starts.
            if (weakReference.get() != null) {
                Log.d(TAG, "压缩文件开始");
                zipFile = weakReference.get().getFileZip();
            }
            return zipFile;
        }

        @Override
        protected void onPostExecute(String zipFile) {
            // onPostExecute runs on the UI thread, so the callback can start the upload and touch
            // views directly.
            super.onPostExecute(zipFile);
            Log.d(TAG, "压缩文件结束");
            if (zipCallBack != null) {
                zipCallBack.onZipEnd(zipFile);
            }
            //释放回调
            zipCallBack = null;
            //释放actiivity弱引用
            weakReference.clear();
        }

        /**
         * zip生成完成回调接口
         */
        public interface ZipCallBack {
            /**
             * Receives the zip path, or "" when zipping failed or the activity was gone.
             */
            void onZipEnd(String filePath);
        }
    }
}
