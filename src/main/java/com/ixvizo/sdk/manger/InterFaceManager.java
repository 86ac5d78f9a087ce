/*
 * Wraps every cloud and device HTTP call the SDK makes. Public methods fill URL templates with the
 * user id, token and project code stored in SPUtils. They send requests through one shared OkHttp
 * client via doGet, doPost, doDownload or doUpdateFile, and turn each JSON reply into model
 * objects, database rows and manager state before passing the result to an IHttpCallBack. The four
 * project tables (devices, rooms, IFTTT rules, device-rule links) sync in two steps: downloadAll*
 * with checkDownload false caches the raw reply in interfaceObjMap, and the matching
 * dealDownloadAll* must run afterwards to replace the local table and record the server version in
 * VersionManager. Callbacks run on OkHttp worker threads, and the upload methods build their
 * bodies on the BLEApplication operation thread pool.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.Manager;
import com.ixvizo.sdk.model.Project;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SKUTrigger;
import com.ixvizo.sdk.model.Share;
import com.ixvizo.sdk.model.SkuInfo;
import com.ixvizo.sdk.model.UpdateInfo;
import com.ixvizo.sdk.model.User;
import com.ixvizo.sdk.util.EncryptDecryptUtil;
import com.ixvizo.sdk.util.FileUtil;
import com.ixvizo.sdk.util.JsonUtils;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.vo.DeviceIftttDownloadVO;
import com.ixvizo.sdk.vo.DeviceIftttVO;
import com.ixvizo.sdk.vo.DeviceVO;
import com.ixvizo.sdk.vo.IftttDownloadVO;
import com.ixvizo.sdk.vo.IftttVO;
import com.ixvizo.sdk.vo.ManagerVO;
import com.ixvizo.sdk.vo.ProjectInfoVO;
import com.ixvizo.sdk.vo.RoomDownloadVO;
import com.ixvizo.sdk.vo.RoomVO;
import com.ixvizo.sdk.vo.SKUTriggerIIVO;
import com.ixvizo.sdk.vo.ShareDeviceVO;
import com.ixvizo.sdk.vo.ShareVo;
import com.ixvizo.sdk.vo.UpdateDeviceVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 网络接口调用管理器
 */

public class InterFaceManager {

    /**
     * The three cloud hosts. When the ixvizo.cloud.url property is set, target() swaps all three
     * for it, but doGet and doPost still test the unswapped URL against baseUrlForII when they
     * choose the lang header.
     */
    private static final String baseUrl = "https://control.example";
    private static final String baseUrlForII = "https://device.example";
    private static final String baseUrlIII = "https://catalog.example";
    private static final String testUrlDownLoadTrigger = baseUrl + "/api/IFttt/GetIFtttTriggerList1?version=%s";//测试环境下载trigger url

    /**
     * Endpoint templates are filled with String.format. Most carry userid and token as query
     * parameters, read from the SPUtils keys oppid and token, so both must be stored before any
     * authenticated call.
     */
    private static final String urlRegisterLogin = baseUrl + "/api/BsDevice/UserRegister";//邮箱登陆
    private static final String urlSendEmailCode = baseUrl + "/api/UserAccount/SendEmailCode";//获取邮箱验证码
    private static final String urlRegisterOpCode = baseUrl + "/api/BsDevice/RegisterOpCode?userid=%s&token=%s&opname=%s";//注册OPCODE
    private static final String urlGetOpCode = baseUrl + "/api/BsDevice/GetOpCodeList?userid=%s&token=%s";//获取所有OPCODE
    private static final String urlUpdateDevice = baseUrl + "/api/bsdevice/add?userid=%s&token=%s";//上传Device表
    private static final String urlDownloadDevices = baseUrl + "/api/bsdevice/GetDeviceList?userid=%s&token=%s&opcode=%s&version=%s";//下载设备数据
    private static final String urlUpdateRooms = baseUrl + "/api/bsdevice/saveroom?userid=%s&token=%s";//上传Room表
    private static final String urlDownloadRooms = baseUrl + "/api/bsdevice/GetRoom?userid=%s&token=%s&opcode=%s&version=%s";//下载房间数据
    private static final String urlUpdateIfttts = baseUrl + "/api/ifttt/saveifttt?userid=%s&token=%s";//上传Ifttt联动数据
    private static final String urlDownloadIfttts = baseUrl + "/api/ifttt/getifttt?userid=%s&token=%s&opcode=%s&version=%s";//下载Ifttt联动数据
    private static final String urlUpdateDeviceIfttts = baseUrl + "/api/ifttt/saveiftttdevicemap?userid=%s&token=%s";//上传DeviceIfttt联动关系
    private static final String urlDownloadDeviceIfttts = baseUrl + "/api/ifttt/getiftttdevicemap?userid=%s&token=%s&opcode=%s&version=%s";//下载DeviceIfttt联动关系
    private static final String urlShareDevices = baseUrl + "/api/bsdevice/share?userid=%s&token=%s";//分享用户Device数据
    private static final String urlShareDown = baseUrl + "/api/bsdevice/sharedown";//下载用户Device数据
    private static final String urlGetShares = baseUrl + "/api/bsdevice/findshare?userid=%s&token=%s";//获取所有分享码
    private static final String urlDeleteShares = baseUrl + "/api/bsdevice/deleteshare?userid=%s&token=%s";//删除二维码
    private static final String urlCheckToken = baseUrl + "/api/UserAccount/CheckToken?userid=%s&token=%s";//检测token是否可用
    private static final String urlCreateManager = baseUrl + "/api/BsDevice/AddManager?userid=%s&token=%s";//创建授权管理员
    private static final String urlDownloadManagers = baseUrl + "/api/BsDevice/GetManagerList?userid=%s&token=%s";//下载所有管理人员信息
    private static final String urlModifyManagerName = baseUrl + "/api/BsDevice/UpdateManager?userid=%s&token=%s";//修改授权管理员名称
    private static final String urlDeleteManager = baseUrl + "/api/BsDevice/DeleteManager?userid=%s&token=%s";//删除授权管理员
    private static final String urlTransferManager = baseUrl + "/api/BsDevice/TransferManager?userid=%s&token=%s";//转移授权管理员
    private static final String urlModifyProjectName = baseUrl + "/api/BsDevice/UpdateOpCode?userid=%s&token=%s";//修改项目名称
    private static final String urlDeleteProject = baseUrl + "/api/BsDevice/DeleteOpCode?userid=%s&token=%s";//删除项目
    private static final String urlModifyInstallerEmail = baseUrl + "/api/BsDevice/TransferProject?userid=%s&token=%s";//更换调试人员邮箱
    private static final String urlSendQRCodeToEmail = baseUrl + "/api/BsDevice/SendShareCodeEmail?userid=%s&token=%s";//分享二维码到邮箱
    private static final String urlCheckAppMustUpdate = baseUrl + "/api/bsdevice/checkappversion?version=%s";//检查App是否强制升级
    private static final String urlSendProjectInfoToEmail = baseUrl + "/api/BsDevice/SendProjectInfoToEmail?userid=%s&token=%s";//分享项目信息到邮箱
    private static final String urlGetProjectInfo = baseUrl + "/api/BsDevice/GetProjectInfo?userid=%s&token=%s&opcode=%s";//获取项目信息
    private static final String urlCheckAppCanUpdate = baseUrl + "/api/bsdevice/IsNeedOTA?version=%s";//服务器检测App是否可升级
    private static final String urlDownLoadSkuFireWare = baseUrl + "/api/BsDevice/GetFirmWare?proclass=%s&prosku=%s";//获取固件下载路径(根据sku查询)
    private static final String urlDownLoadTrigger = baseUrl + "/api/IFttt/GetIFtttTriggerList?version=%s";//根据版本下载trigger
    private static final String urlDownloadTriggerII = baseUrlForII + "/api/Device/FindTriggerAbilityByClassSku?classSkuList=%s";//根据classSku批量获取trigger
    private static final String urlGetUrlDownLoadSkuFireWareBySku = baseUrlForII + "/api/Device/GetOtaFileList";//根据sku获取最新版本下载信息
    private static final String urlAccountDel = baseUrl + "/api/BsDevice/UserCancel?userid=%s&token=%s";//注销帐号
    /**
     * Firmware upload endpoint on the device's own access point, used only by uploadFWToDevice.
     * target() returns the ixvizo.ap.url property instead when that property is set, matched by
     * exact string equality.
     */
    private static final String urlDeviceFW = "http://192.168.1.1:80/device";//AP模式下发送固件到设备
    private static final String urlGetSkuInfo = baseUrlIII + "/api/ClassSku/GetList";//获取所有sku信息


    /**
     * Last request URL built by a public method. Each method overwrites it just before its doGet
     * or doPost, so one value is shared by all calls on this instance.
     */
    private String url;

    /** Settings: ixvizo.cloud.url stands for the three hosts, ixvizo.ap.url for the device's access point. */
    private static String target(String url) {
        // Replacement is a plain substring swap, so a URL that starts with one of the three hosts
        // keeps its path and query and only the host part changes. Without the property the URL
        // passes through unchanged.
        String cloud = System.getProperty("ixvizo.cloud.url");
        if (cloud != null) {
            url = url.replace(baseUrl, cloud).replace(baseUrlForII, cloud).replace(baseUrlIII, cloud);
        }
        // This equality runs on the already rewritten string. The firmware URL contains none of
        // the cloud hosts, so it reaches the comparison intact and only ixvizo.ap.url can redirect
        // it.
        return url.equals(urlDeviceFW) ? System.getProperty("ixvizo.ap.url", url) : url;
    }

    /**
     * Raw download replies, keyed by the URL template constant rather than the formatted URL, so
     * each endpoint keeps only its latest reply. downloadAll* methods with checkDownload false
     * write here and the dealDownloadAll* methods read it back.
     */
    private Map<String, InterfaceObj> interfaceObjMap = new HashMap<>();

    /**
     * A single client shared by every request, with 15-second connect, read and write limits. A
     * timeout arrives in onFailure and becomes failure code 11 for the caller.
     */
    private OkHttpClient okClient = new OkHttpClient.Builder()
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .readTimeout(15000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Pairs a reply's whole JSON object with its Message text while it waits in interfaceObjMap
     * between a download and its deal step.
     */
    class InterfaceObj {
        private JSONObject obj;
        private String msg;

        public InterfaceObj(JSONObject obj, String msg) {
            this.obj = obj;
            this.msg = msg;
        }

        public JSONObject getObj() {
            return obj;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * Posts asynchronously and reduces the reply to one callback. StatusCode 0 or 200 calls
     * onSuccess with the whole JSON object and its Message. Codes in the listed set go through
     * allWrongSet, and any other code gives onFail(12, Message). A network error, or a body that
     * is not such JSON, gives onFail(11, null).
     */
    private void doPost(final String url, RequestBody body, final IHttpCallBack callBack) {
        //如果是II环境,那么请求头就需要与通常不一致
        String lang = BLEApplication.language;
        // Hosts under baseUrlForII get a locale string: language "0" maps to en-us and every other
        // value, null included, maps to zh-cn. Requests to other hosts send
        // BLEApplication.language as it is.
        if (url.contains(baseUrlForII)) {
            if ("0".equals(BLEApplication.language)) {
                lang = "en-us";
            } else {
                lang = "zh-cn";
            }
        }
        Request request = new Request.Builder()
                .url(target(url))
                .addHeader("lang", lang)
                .post(body)
                .build();
        // The log masks the token value, so a query such as userid=a&token=xyz&opname=b is logged
        // as userid=a&token=***&opname=b. The request itself still carries the real token.
        LogUtils.d("Rilo", "doPost请求路径：" + url.replaceAll("token=[^&]*", "token=***"));
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                allFailSet(call, e);
                LogUtils.d("Rilo", "接口错误：" + e.getMessage());
                if (callBack != null) {
                    callBack.onFail(11, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it. getInt and getString
                // throw JSONException when StatusCode or Message is missing, which ends in the
                // catch below as code 11.
                String result = response.body().string();
                LogUtils.d("Rilo", "接口响应：" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("StatusCode");
                    String message = object.getString("Message");

                    // Only 0 and 200 count as success. The server's Message goes to the caller as
                    // msg, and the full object lets each caller read its own Result shape.
                    if ((code == 0) || (code == 200)) {
                        if (callBack != null) {
                            callBack.onSuccess(object, message);
                        }
                    } else if ((code == 104) || (code == 201) || (code == 131) || (code == 119)
                            || (code == 301) || (code == 137) || (code == 310)
                            || (code == 102) || (code == 127) || (code == 140)
                            || (code == 304) || (code == 305) || (code == 302)
                            || (code == 303) || (code == 313) || (code == 312) || (code == 128)
                            || (code == 138) || (code == 306)) {
                        // Listed codes go to allWrongSet with the parsed object so it can pick a
                        // Result text for some of them and log out on 104. allWrongSet calls
                        // callBack.onFail without a null check, so a caller that can meet these
                        // codes must pass a callback.
                        allWrongSet(object, code, call, response, callBack);
                    } else {
                        if (callBack != null) {
                            // A code outside both lists is reported as 12 with the server's
                            // Message, so the caller never sees the server's own number in this
                            // case.
                            callBack.onFail(12, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onFail(11, null);
                    }
                }
            }
        });
    }

    /**
     * Same flow as doPost for a bodiless GET: the same lang header rule, token masking in the log,
     * status-code split and failure codes 11 and 12.
     */
    private void doGet(String url, final IHttpCallBack callBack) {
        //如果是II环境,那么请求头就需要与通常不一致
        String lang = BLEApplication.language;
        if (url.contains(baseUrlForII)) {
            if ("0".equals(BLEApplication.language)) {
                lang = "en-us";
            } else {
                lang = "zh-cn";
            }
        }
        Request request = new Request.Builder()
                .url(target(url))
                .addHeader("lang", lang)
                .build();
        LogUtils.d("Rilo", "doGet请求路径：" + url.replaceAll("token=[^&]*", "token=***"));
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                allFailSet(call, e);
                LogUtils.d("Rilo", "接口错误：" + e.getMessage());
                if (callBack != null) {
                    callBack.onFail(11, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.d("Rilo", "接口响应：" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("StatusCode");
                    String message = object.getString("Message");
                    if ((code == 0) || (code == 200)) {
                        if (callBack != null) {
                            callBack.onSuccess(object, message);
                        }
                    } else if ((code == 104) || (code == 201) || (code == 131) || (code == 119)
                            || (code == 301) || (code == 137) || (code == 310)
                            || (code == 102) || (code == 127) || (code == 140)
                            || (code == 304) || (code == 305) || (code == 302)
                            || (code == 303) || (code == 313) || (code == 312) || (code == 128)
                            || (code == 138) || (code == 306)) {
                        allWrongSet(object, code, call, response, callBack);
                    } else {
                        if (callBack != null) {
                            callBack.onFail(12, message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onFail(11, null);
                    }
                }
            }
        });
    }

    /**
     * Streams a binary reply to <toPath>/bridge-<sourceType>.bin and broadcasts a DOWNLOAD intent
     * with an integer progress extra after every read of up to 2048 bytes. On success the callback
     * gets a JSON object whose length field is the reported content length, and the file's
     * absolute path as msg. Unlike doGet and doPost, it sends no lang header, parses no JSON and
     * logs the URL unmasked.
     */
    private void doDownload(String url, final String toPath, final short sourceType, final IHttpCallBack callBack) {
        final Request request = new Request.Builder()
                .url(target(url))
                .build();
        LogUtils.d("Rilo", "doDownload请求路径：" + url);
        LogUtils.d("Rilo", "doDownload存储路径: " + toPath);
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                allFailSet(call, e);
                LogUtils.d("Rilo", "接口错误：" + e.getMessage());
                if (callBack != null) {
                    callBack.onFail(11, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtils.d("Rilo", "接口响应");
                int len;
                byte[] buf = new byte[2048];
                InputStream is = null;
                FileOutputStream fos = null;
                int progress;
                try {
                    is = response.body().byteStream();
                    // The stream is already open when the status is checked. The finally block
                    // therefore closes it even when a non-2xx status is turned into an
                    // IOException, which the caller sees as code 914.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    // The OTA root folder and then the target folder are passed to
                    // FileUtil.isCreateFile before the output file is opened, so the download can
                    // land in a folder that did not exist yet.
                    FileUtil.isCreateFile(new File(OTAMaganer.getInstance().getOtaPath()));
                    FileUtil.isCreateFile(new File(toPath));
                    // The file name depends only on sourceType. sourceType 3 gives bridge-3.bin,
                    // and a second download with the same sourceType into the same folder
                    // overwrites the first.
                    File file = new File(toPath, "bridge-" + sourceType + ".bin");
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of bytes received so far. With total 10240, once reads have
                        // summed to 4096 bytes, progress is (int)(4096 / 10240 * 100) = 40. Reads
                        // can return fewer than 2048 bytes, so steps are uneven.
                        progress = (int) (sum * 1.0f / total * 100);
                        LogUtils.d("Rilo", "progress=" + progress);
                        Intent intent = new Intent("DOWNLOAD");
                        intent.putExtra("progress", progress);
                        BroadCastManager.getInstance().sendBroadCast(intent);
                    }
                    fos.flush();
                    LogUtils.d("Rilo", "文件下载成功");
                    JSONObject object;
                    if (callBack != null) {
                        object = new JSONObject();
                        object.put("length", total);
                        callBack.onSuccess(object, file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    // Any exception in the block, including the status check and building the
                    // result object, is reported as 914 with a fixed message. This method deletes
                    // no partly written file.
                    LogUtils.d("Rilo", "文件下载失败" + e);
                    if (callBack != null) {
                        callBack.onFail(914, "文件下载失败");
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a file to the device as a multipart form and broadcasts OTA_TRANS_FIREWARE intents
     * with percent progress while the body is written. The reply text is only logged, so any HTTP
     * reply, whatever its status, leads to onSuccess(null, null).
     */
    private void doUpdateFile(final String url, final File file, final IHttpCallBack callBack) {
        final String filename = file.getName();
        LogUtils.d("rilo", "AP设备路由器地址：" + url + "  文件名称：" + filename + " ssid:" + PhoneUtil.getSsid() + " ip地址:" + PhoneUtil.getPhoneIp());
        RequestBody requestBody = createCustomRequestBody(MediaType.parse("application/octet-stream"), file, new ProgressListener() {
            @Override
            public void onProgress(long totalBytes, long remainingBytes, boolean done) {
                // Counts bytes already handed to the sink, in integer arithmetic. For an 8192-byte
                // file with 6144 bytes remaining, (8192 - 6144) * 100 / 8192 = 25.
                long progress = (totalBytes - remainingBytes) * 100 / totalBytes;
                LogUtils.d("Rilo", "AP发送进度：" + progress + "%");
                Intent intent = new Intent("OTA_TRANS_FIREWARE");
                intent.putExtra("progress", (int) progress);
                BroadCastManager.getInstance().sendBroadCast(intent);
            }
        });
        // The part is always named file with filename bridge.bin, whatever the local file is
        // called. The local name appears only in the log line above.
        RequestBody fileBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "bridge.bin", requestBody)
                .build();
        Request request = new Request.Builder().post(fileBody).url(target(url)).build();
        okClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                allFailSet(call, e);
                LogUtils.d("Rilo", "接口错误：" + e.getMessage());
                call.cancel();
                if (callBack != null) {
                    callBack.onFail(11, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.d("Rilo", "接口响应：" + result);
                //收到响应后取消连接
                call.cancel();
                if (callBack != null) {
                    callBack.onSuccess(null, null);
                }
            }
        });
    }

    /**
     * Builds a request body that streams the file from disk in reads of up to 2048 bytes and
     * reports after each write how many bytes are left, so progress follows what has reached the
     * sink. contentLength is the file length at the moment it is asked, and that value goes out as
     * totalBytes on every report.
     */
    public static RequestBody createCustomRequestBody(final MediaType contentType, final File file, final ProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buf = new Buffer();
                    // remaining is decremented inside the argument list. Java evaluates arguments
                    // left to right, so the done flag sees the new value: a 4096-byte file read as
                    // 2048 + 2048 reports (4096, 2048, false) and then (4096, 0, true).
                    Long remaining = contentLength();
                    for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
                        sink.write(buf, readCount);
                        listener.onProgress(contentLength(), remaining -= readCount, remaining == 0);
                    }
                } catch (Exception e) {
                    // Read and write errors are caught and printed here, so writeTo returns
                    // normally after printing. The finally block still closes the file source.
                    e.printStackTrace();
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }
            }
        };
    }

    /**
     * 回调接口都是在工作线程中回调的，不能在回调中修改任何的UI元素
     */
    interface ProgressListener {
        void onProgress(long totalBytes, long remainingBytes, boolean done);
    }

    /**
     * Handles the listed server codes. For 303 and 313 the Result text becomes the message, and it
     * stays null if Result is missing. Every other listed code passes a null message. The failure
     * is reported before any logout happens.
     */
    private void allWrongSet(JSONObject object, int code, Call call, Response response, IHttpCallBack callBack) {
        String errString = null;
        if (code == 303 || code == 313) {
            try {
                errString = object.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callBack.onFail(code, errString);

        //状态码104时退出登录
        if (code == 104) {
            try {
                // For 104 the current OkHttp worker thread blocks for one second after onFail and
                // only then calls BusinessManager.logOut(), so the caller hears of the failure
                // before the session ends.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BusinessManager.getInstance().logOut();
        }
    }

    private void allFailSet(Call call, IOException e) {
    }

    //发送验证码
    public void sendVarientCode(final String email, IHttpCallBack callBack) {
        // Asks the server to email a verification code. The sign field is the MD5 of the email
        // followed by a fixed suffix. String.valueOf and concatenation both turn a null email into
        // the text null, so the form value and the signed text still match.
        RequestBody body = new FormBody.Builder()
                .add("email", String.valueOf(email))
                .add("sign", EncryptDecryptUtil.md5(email + "<sign-salt>"))
                .build();
        doPost(urlSendEmailCode, body, callBack);
    }

    //邮箱和验证码登陆
    public void sendEmailLogin(final String email, final String code, final IHttpCallBack callBack) {
        // Logs in with email and code, signing email + code + the fixed suffix. On success Result
        // is parsed with Gson into a User, the email is set on it and CREATE_OR_UPDATE_USER
        // persists it before the caller hears of success. A missing Result is only printed and the
        // caller gets no callback.
        RequestBody body = new FormBody.Builder()
                .add("userid", String.valueOf(email))
                .add("verifycode", code)
                .add("sign", EncryptDecryptUtil.md5(email + code + "<sign-salt>"))
                .build();
        doPost(urlRegisterLogin, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    String result = obj.getString("Result");
                    User user = new Gson().fromJson(result, User.class);
                    LogUtils.d("Rilo", "用户id和token" + user.getIxvizoId() + " ***");
                    user.setEmail(email);
                    user.CREATE_OR_UPDATE_USER();
                    callBack.onSuccess(obj, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }


    //注册登记项目
    public void registerProject(final Project project, final IHttpCallBack callBack) {
        // Registers a new project under its name, encoded with Uri.encode so spaces and non-ASCII
        // letters survive the query string. Result is the assigned OPCODE, which is written into
        // the passed Project and saved before callBack.onSuccess.
        url = String.format(urlRegisterOpCode, SPUtils.get("oppid", ""), SPUtils.get("token", ""), Uri.encode(project.getOpName()));
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    String result = obj.getString("Result");
                    LogUtils.d("Rilo", "系统分配的OPCODE：" + result);
                    project.setOpCode(result);
                    project.createOrUpdate();
                    callBack.onSuccess(obj, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //获取所有的opcode
    public void getAllOpCode(final IHttpCallBack callBack) {
        // Fetches every project of the user. Each Result element is parsed into a Project, and the
        // list, empty when Result is an empty array, goes to ProjectManager.updateProjectList. A
        // missing Result array leaves the manager unchanged and the caller uncalled.
        url = String.format(urlGetOpCode, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    JSONArray array = obj.getJSONArray("Result");
                    List<Project> projectList = new ArrayList<>();
                    if ((array != null) && (array.length() > 0)) {
                        for (int i = 0; i < array.length(); i++) {
                            String jsonStr = array.getJSONObject(i).toString();
                            Project item = new Gson().fromJson(jsonStr, Project.class);
                            projectList.add(item);
                        }

                    }
                    ProjectManager.getInstance().updateProjectList(projectList);
                    callBack.onSuccess(obj, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    /**
     * Reads all devices from the database on the operation thread pool, gives unnamed ones a
     * default name, and posts one UpdateDeviceVO per device (MAC, name, fastjson dump of the
     * device) with the client version and current opcode. Success and failure are only logged and
     * passed on, and callBack must be non-null.
     */
    public void uploadAllDevice(final IHttpCallBack callBack) {
        BLEApplication.getOPThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<BaseControlDevice> deviceList = DataBaseUtil.getBleList();
                List<UpdateDeviceVO> deviceVOList = new ArrayList<>();
                List<BaseControlDevice> tempList;
                tempList = new ArrayList<>();
                if (deviceList != null) {
                    for (int i = 0; i < deviceList.size(); i++) {
                        // A device with a null or empty name gets its default name, goes back into
                        // DeviceManager's list and is saved, so the upload and the local copy
                        // carry the same name.
                        if ((deviceList.get(i).getDeviceName() == null) || (deviceList.get(i).getDeviceName().length() == 0)) {
                            LogUtils.d("Rilo", "找到没有名字的设备：" + deviceList.get(i).getMac());
                            deviceList.get(i).setDeviceDefaultName();
                            DeviceManager.getInstance().addBleDeviceToList(deviceList.get(i));
                            DataBaseUtil.saveBleDevice(deviceList.get(i), false, null);
                        }
                        try {
                            // The next loop replaces each device's room, so it works on clones and
                            // leaves the database objects and DeviceManager's entries untouched. A
                            // device whose clone throws is left out of the upload.
                            tempList.add((BaseControlDevice) deviceList.get(i).clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                LogUtils.d("Rilo", "上传设备数: " + tempList.size());
                for (int i = 0; i < tempList.size(); i++) {
                    UpdateDeviceVO vo = new UpdateDeviceVO();
                    vo.setMac(tempList.get(i).getMac());
                    vo.setDevicename(tempList.get(i).getDeviceName());
                    if (tempList.get(i).getRoom() != null) {
                        try {
                            // The room is cloned and its device list set to null before the device
                            // is serialized, so the JSON carries the room's own fields without
                            // embedding the room's device list.
                            Room room = (Room) tempList.get(i).getRoom().clone();
                            room.setDevices(null);
                            tempList.get(i).setRoom(room);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    vo.setJsondata(JSON.toJSONString(tempList.get(i)));
                    LogUtils.d("Rilo", "上传设备:  " + i + " " + vo.getJsondata());
                    deviceVOList.add(vo);
                }
                RequestBody body = null;
                // With no devices the data list still holds one new UpdateDeviceVO, and the
                // version field is -100 instead of the client version. The other three upload
                // methods follow the same rule.
                if (deviceVOList.isEmpty()) {
                    deviceVOList.add(new UpdateDeviceVO());
                    LogUtils.d("Rilo", "上传设备数据为空");
                    body = new FormBody.Builder()
                            .add("data", new Gson().toJson(deviceVOList))
                            .add("version", "" + -100)
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                } else {
                    body = new FormBody.Builder()
                            .add("data", new Gson().toJson(deviceVOList))
                            .add("version", "" + VersionManager.getInstance().getClientDeviceDbVersion())
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                }
                LogUtils.d("Rilo", "Device数据库版本：" + VersionManager.getInstance().getClientDeviceDbVersion());
                LogUtils.d("Rilo", "Device服务器版本：" + VersionManager.getInstance().getServerDeviceDbVersion());
                // userid and token go unencoded into the query string. The opcode travels in the
                // form body instead.
                String url = String.format(urlUpdateDevice, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
                doPost(url, body, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject obj, String msg) {
                        LogUtils.d("Rilo", "上传Device数据成功");
                        callBack.onSuccess(obj, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtils.d("Rilo", "上传Device数据失败");
                        callBack.onFail(code, msg);
                    }
                });
            }
        });
    }

    /**
     * Requests the device table for the current opcode from the server device version held in
     * VersionManager. With checkDownload false the reply is cached under the template key for
     * dealDownloadAllDevice. With true it only goes to the caller, and any earlier cached reply
     * stays in the map.
     */
    public void downloadAllDevice(final IHttpCallBack callBack, final boolean checkDownload) {
        url = String.format(urlDownloadDevices, SPUtils.get("oppid", ""), SPUtils.get("token", ""), SPUtils.get("opcode", ""), VersionManager.getInstance().getServerDeviceDbVersion());
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                LogUtils.d("Rilo", "下载设备数据成功: " + msg);
                if (!checkDownload) {
                    interfaceObjMap.put(urlDownloadDevices, new InterfaceObj(obj, msg));
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.d("Rilo", "下载设备数据失败: " + msg + code);
                if (callBack != null) {
                    callBack.onFail(code, msg);
                }
            }
        });
    }

    /**
     * Must follow a successful downloadAllDevice with checkDownload false; otherwise the map
     * lookup returns null and getMsg throws NullPointerException. It rebuilds each
     * BaseControlDevice from the JsonUtils-processed jsondata of a DeviceVO, saves them all and
     * sets the server and client device versions to the version of the last entry.
     */
    public void dealDownloadAllDevice(final IHttpCallBack callBack) {
        InterfaceObj interfaceObj = interfaceObjMap.get(urlDownloadDevices);
        String msg = interfaceObj.getMsg();
        JSONObject obj = interfaceObj.getObj();
        JSONArray array;
        final List<Integer> receiver;
        receiver = new ArrayList<>();
        try {
            // The local table is emptied before Result is read. If parsing then throws, the table
            // stays empty and the callback is not called.
            DataBaseUtil.deleteAllDevices(true);
            array = obj.getJSONArray("Result");
            // An empty Result array skips the rebuild: the table stays cleared, the versions are
            // not touched and the caller still gets onSuccess.
            if ((array != null) && (array.length() > 0)) {
                DeviceVO deviceVO;
                String jsonStr;

                List<BaseControlDevice> baseControlDeviceList;
                baseControlDeviceList = new ArrayList<>();
                //记录云端版本号
                int serverVersion = 0;
                for (int i = 0; i < array.length(); i++) {
                    jsonStr = array.getJSONObject(i).toString();
                    deviceVO = new Gson().fromJson(jsonStr, DeviceVO.class);
                    // serverVersion is overwritten on every pass, so the recorded value comes from
                    // the last element. Entries with versions 5, 7 and 6 record 6, not the
                    // highest.
                    serverVersion = deviceVO.getVersion();
                    String jsonData = JsonUtils.getJsonAfterDeal(deviceVO.getJsondata());
                    BaseControlDevice baseControlDevice;
                    baseControlDevice = new Gson().fromJson(jsonData, BaseControlDevice.class);
                    baseControlDeviceList.add(baseControlDevice);
                }

                // Saving holds the DataBaseUtil class lock, so other code that synchronizes on
                // that class cannot write between these saves. receiver gains one entry per saved
                // device.
                synchronized (DataBaseUtil.class) {
                    for (int i = 0; i < baseControlDeviceList.size(); i++) {
                        DataBaseUtil.saveBleDevice(baseControlDeviceList.get(i), false, null);
                        receiver.add(i);
                    }
                }

                long timestart = System.currentTimeMillis();

                // Waits until receiver has one entry per device or 10 seconds pass. On timeout the
                // caller gets 901 and no version is recorded.
                while (receiver.size() < baseControlDeviceList.size()) {
                    if (((System.currentTimeMillis() - timestart) > 10000)) {
                        if (callBack != null) {
                            callBack.onFail(901, null);
                        }
                        return;
                    }
                }
                LogUtils.d("Rilo", "device云端版本号：" + serverVersion);
                VersionManager.getInstance().setServerDeviceDbVersion(serverVersion);
                VersionManager.getInstance().setClientDeviceDbVersion(serverVersion);
                if (callBack != null) {
                    callBack.onSuccess(obj, msg);
                }
            } else if (callBack != null) {
                callBack.onSuccess(obj, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same caching rule as downloadAllDevice. The query uses the same server device version,
     * because rooms, IFTTT rules and device-rule links all share that one counter in
     * VersionManager.
     */
    public void downloadAllRooms(final IHttpCallBack callBack, final boolean checkDownload) {
        url = String.format(urlDownloadRooms, SPUtils.get("oppid", ""), SPUtils.get("token", ""), SPUtils.get("opcode", ""), VersionManager.getInstance().getServerDeviceDbVersion());
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                if (!checkDownload) {
                    interfaceObjMap.put(urlDownloadRooms, new InterfaceObj(obj, msg));
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.d("Rilo", "下载所有房间数据失败: " + msg + code);
                if (callBack != null) {
                    callBack.onFail(code, msg);
                }
            }
        });
    }

    /**
     * Room replies differ from device replies. Result is an object (RoomDownloadVO) holding one
     * version and a jsondata string that itself holds a JSON array of RoomVO, each carrying a
     * nested Room JSON. downloadAllRooms with checkDownload false must have succeeded first.
     */
    public void dealDownloadAllRooms(final IHttpCallBack callBack) {
        InterfaceObj interfaceObj = interfaceObjMap.get(urlDownloadRooms);
        String msg = interfaceObj.getMsg();
        JSONObject obj = interfaceObj.getObj();
        LogUtils.d("Rilo", "下载房间数据成功: " + msg);
        final List<Integer> receiver;
        receiver = new ArrayList<>();
        try {
            DataBaseUtil.deleteAllRooms();
            String jsonStr = obj.getJSONObject("Result").toString();
            RoomDownloadVO roomDownloadVO = new Gson().fromJson(jsonStr, RoomDownloadVO.class);
            int serverVersion = roomDownloadVO.getVersion();
            String result = roomDownloadVO.getJsonData();
            List<Room> roomList = new ArrayList<>();
            // An empty inner array saves nothing but still records the version and reports
            // success, unlike the device path, which leaves the version alone when Result is
            // empty.
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                RoomVO roomVO = new Gson().fromJson(array.getJSONObject(i).toString(), RoomVO.class);
                Room room = new Gson().fromJson(roomVO.getJsondata(), Room.class);
                roomList.add(room);
            }
            synchronized (DataBaseUtil.class) {
                for (int i = 0; i < roomList.size(); i++) {
                    DataBaseUtil.saveRoom(roomList.get(i), false, null);
                    receiver.add(i);
                }
            }

            long timestart = System.currentTimeMillis();

            while (receiver.size() < roomList.size()) {
                if (((System.currentTimeMillis() - timestart) > 10000)) {
                    if (callBack != null) {
                        callBack.onFail(901, null);
                    }
                    return;
                }
            }
            LogUtils.d("Rilo", "房间云端版本号：" + serverVersion);
            // Both values go into the shared device counter, so a room download changes the
            // version that later device, IFTTT and link downloads ask from.
            VersionManager.getInstance().setServerDeviceDbVersion(serverVersion);
            VersionManager.getInstance().setClientDeviceDbVersion(serverVersion);
            if (callBack != null) {
                callBack.onSuccess(obj, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads rooms reduced to id, area name and gpNo, copied into fresh Room objects so no other
     * field reaches the server. The list travels in the jsondata field, and the empty-table rule
     * matches uploadAllDevice.
     */
    public void updateAllRooms(final IHttpCallBack callBack) {
        BLEApplication.getOPThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<Room> roomList = DataBaseUtil.getRoomList();
                List<RoomVO> roomVOList = new ArrayList<>();
                if (roomList != null) {
                    for (int i = 0; i < roomList.size(); i++) {
                        RoomVO vo = new RoomVO();
                        Room room = new Room();
                        room.setRoomId(roomList.get(i).getRoomId());
                        room.setAreaName(roomList.get(i).getAreaName());
                        room.setGpNo(roomList.get(i).getGpNo());
                        vo.setJsondata(JSON.toJSONString(room));
                        roomVOList.add(vo);
                    }
                }

                LogUtils.d("Rilo", "上传Room数据：" + new Gson().toJson(roomVOList));
                RequestBody body = null;
                if (roomVOList.isEmpty()) {
                    roomVOList.add(new RoomVO());
                    LogUtils.d("Rilo", "上传Room数据为空");
                    body = new FormBody.Builder()
                            .add("jsondata", new Gson().toJson(roomVOList))
                            .add("version", "" + -100)
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                } else {
                    body = new FormBody.Builder()
                            .add("jsondata", new Gson().toJson(roomVOList))
                            .add("version", "" + VersionManager.getInstance().getClientDeviceDbVersion())
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                }
                LogUtils.d("Rilo", "Room数据库版本：" + VersionManager.getInstance().getClientDeviceDbVersion());
                LogUtils.d("Rilo", "Room服务器版本：" + VersionManager.getInstance().getServerDeviceDbVersion());

                String url = String.format(urlUpdateRooms, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
                doPost(url, body, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject obj, String msg) {
                        LogUtils.d("Rilo", "上传Room数据成功");
                        callBack.onSuccess(obj, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtils.d("Rilo", "上传Room数据失败");
                        callBack.onFail(code, msg);
                    }
                });
            }
        });
    }

    /**
     * Uploads every IFTTT rule as a fastjson dump of the whole Ifttt object inside an IftttVO,
     * with the same empty-table rule of one blank VO and version -100.
     */
    public void updateAllIfttts(final IHttpCallBack callBack) {
        BLEApplication.getOPThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<Ifttt> iftttList = DataBaseUtil.getIftttList();
                List<IftttVO> iftttVOList = new ArrayList<>();
                if (iftttList != null) {
                    for (int i = 0; i < iftttList.size(); i++) {
                        IftttVO vo = new IftttVO();
                        vo.setJsondata(JSON.toJSONString(iftttList.get(i)));
                        iftttVOList.add(vo);
                    }
                }

                LogUtils.d("Rilo", "上传Ifttt数据：" + new Gson().toJson(iftttVOList));
                for (int i = 0; i < iftttVOList.size(); i++) {
                    LogUtils.d("Rilo", "ifttt: " + iftttVOList.get(i).getJsondata());
                }
                RequestBody body = null;
                if (iftttVOList.isEmpty()) {
                    iftttVOList.add(new IftttVO());
                    LogUtils.d("Rilo", "上传Ifttt数据为空");
                    body = new FormBody.Builder()
                            .add("jsondata", new Gson().toJson(iftttVOList))
                            .add("version", "" + -100)
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                } else {
                    body = new FormBody.Builder()
                            .add("jsondata", new Gson().toJson(iftttVOList))
                            .add("version", "" + VersionManager.getInstance().getClientDeviceDbVersion())
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                }
                LogUtils.d("Rilo", "Ifttt数据库版本：" + VersionManager.getInstance().getClientDeviceDbVersion());
                LogUtils.d("Rilo", "Ifttt服务器版本：" + VersionManager.getInstance().getServerDeviceDbVersion());

                String url = String.format(urlUpdateIfttts, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
                doPost(url, body, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject obj, String msg) {
                        LogUtils.d("Rilo", "上传Ifttt数据成功");
                        callBack.onSuccess(obj, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtils.d("Rilo", "上传Ifttt数据失败");
                        callBack.onFail(code, msg);
                    }
                });
            }
        });
    }

    /**
     * Same caching rule as downloadAllDevice, under the IFTTT template key for
     * dealDownloadAllIfttts.
     */
    public void downloadAllIfttts(final IHttpCallBack callBack, final boolean checkDownload) {
        url = String.format(urlDownloadIfttts, SPUtils.get("oppid", ""), SPUtils.get("token", ""), SPUtils.get("opcode", ""), VersionManager.getInstance().getServerDeviceDbVersion());
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                LogUtils.d("Rilo", "下载Ifttt表数据成功: " + msg);
                if (!checkDownload) {
                    interfaceObjMap.put(urlDownloadIfttts, new InterfaceObj(obj, msg));
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.d("Rilo", "下载IFTTTT表数据失败: " + msg + code);
                if (callBack != null) {
                    callBack.onFail(code, msg);
                }
            }
        });
    }

    /**
     * Like dealDownloadAllRooms, Result is an object with a version and a jsondata string holding
     * an array. Each element is unwrapped twice: the IftttVO gives an outer Ifttt, and that
     * Ifttt's getJsonIfttt string is parsed again into the stored rule. The wait limit here is 15
     * seconds.
     */
    public void dealDownloadAllIfttts(final IHttpCallBack callBack) {
        InterfaceObj interfaceObj = interfaceObjMap.get(urlDownloadIfttts);
        String msg = interfaceObj.getMsg();
        JSONObject obj = interfaceObj.getObj();
        JSONArray array;
        final List<Integer> receiver;
        receiver = new ArrayList<>();
        try {
            DataBaseUtil.deleteAllIfttts();
            String jsonStr = obj.getJSONObject("Result").toString();
            IftttDownloadVO iftttDownloadVO = new Gson().fromJson(jsonStr, IftttDownloadVO.class);
            int serverVersion = iftttDownloadVO.getVersion();
            String result = iftttDownloadVO.getJsonData();
            IftttVO iftttVO;
            List<Ifttt> iftttList;
            Ifttt ifttt;
            iftttList = new ArrayList<>();
            array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                jsonStr = array.getJSONObject(i).toString();
                iftttVO = new Gson().fromJson(jsonStr, IftttVO.class);
                ifttt = new Gson().fromJson(iftttVO.getJsondata(), Ifttt.class);
                // Every field of the stored rule comes from the embedded JSON string except the
                // id, which is copied from the outer object, so the database id is the one the
                // upload carried.
                Ifttt tempIfttt = new Gson().fromJson(ifttt.getJsonIfttt(), Ifttt.class);
                tempIfttt.setId(ifttt.getId());
                tempIfttt.setJsonIfttt();
                LogUtils.d("Rilo", "下载的ifttt: " + tempIfttt.getId() + " " + tempIfttt.getSensorGpNo() + " " + tempIfttt.getJsonIfttt());
                iftttList.add(tempIfttt);
            }
            synchronized (DataBaseUtil.class) {
                for (int i = 0; i < iftttList.size(); i++) {
                    DataBaseUtil.saveIfttt(iftttList.get(i), false, null);
                    receiver.add(i);
                }
            }

            long timestart = System.currentTimeMillis();

            while (receiver.size() < iftttList.size()) {
                if (((System.currentTimeMillis() - timestart) > 15000)) {
                    if (callBack != null) {
                        callBack.onFail(901, null);
                    }
                    return;
                }
            }

            LogUtils.d("Rilo", "ifttt云端版本号：" + serverVersion);
            VersionManager.getInstance().setServerDeviceDbVersion(serverVersion);
            VersionManager.getInstance().setClientDeviceDbVersion(serverVersion);
            if (callBack != null) {
                callBack.onSuccess(obj, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads each device-rule link as a fastjson dump inside a DeviceIftttVO, with the same
     * empty-table rule and shared client version as the other uploads.
     */
    public void updateAllDeviceIfttts(final IHttpCallBack callBack) {
        BLEApplication.getOPThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<DeviceIfttt> deviceIftttList = DataBaseUtil.getBaseControlDeviceIftttList();
                List<DeviceIftttVO> deviceIftttVOList = new ArrayList<>();
                if (deviceIftttList != null) {
                    for (int i = 0; i < deviceIftttList.size(); i++) {
                        DeviceIftttVO vo = new DeviceIftttVO();
                        vo.setJsondata(JSON.toJSONString(deviceIftttList.get(i)));
                        deviceIftttVOList.add(vo);
                    }
                }

                LogUtils.d("Rilo", "上传DeviceIfttt数据：" + new Gson().toJson(deviceIftttVOList));
                for (int i = 0; i < deviceIftttVOList.size(); i++) {
                    LogUtils.d("Rilo", "上传iftttDevice:" + deviceIftttVOList.get(i).getJsondata());
                }

                RequestBody body = null;
                if (deviceIftttVOList.isEmpty()) {
                    deviceIftttVOList.add(new DeviceIftttVO());
                    LogUtils.d("Rilo", "上传DeviceIfttt数据为空");
                    body = new FormBody.Builder()
                            .add("jsondata", new Gson().toJson(deviceIftttVOList))
                            .add("version", "" + -100)
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                } else {
                    body = new FormBody.Builder()
                            .add("jsondata", new Gson().toJson(deviceIftttVOList))
                            .add("version", "" + VersionManager.getInstance().getClientDeviceDbVersion())
                            .add("opcode", (String) SPUtils.get("opcode", ""))
                            .build();
                }
                LogUtils.d("Rilo", "DeviceIfttt数据库版本：" + VersionManager.getInstance().getClientDeviceDbVersion());
                LogUtils.d("Rilo", "DeviceIfttt服务器版本：" + VersionManager.getInstance().getServerDeviceDbVersion());

                String url = String.format(urlUpdateDeviceIfttts, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
                doPost(url, body, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject obj, String msg) {
                        LogUtils.d("Rilo", "上传DeviceIfttt数据成功");
                        callBack.onSuccess(obj, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtils.d("Rilo", "上传DeviceIfttt数据失败");
                        callBack.onFail(code, msg);
                    }
                });
            }
        });
    }

    public void downloadAllDeviceIfttts(final IHttpCallBack callBack, final boolean checkDownload) {
        // Same caching rule as downloadAllDevice, under the device-rule link template key for
        // dealDownloadAllDeviceIfttts.
        url = String.format(urlDownloadDeviceIfttts, SPUtils.get("oppid", ""), SPUtils.get("token", ""), SPUtils.get("opcode", ""), VersionManager.getInstance().getServerDeviceDbVersion());
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                LogUtils.d("Rilo", "下载DeviceIfttt关系表数据成功: " + msg);
                if (!checkDownload) {
                    interfaceObjMap.put(urlDownloadDeviceIfttts, new InterfaceObj(obj, msg));
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.d("Rilo", "下载DevcieIFTTTT关系表数据失败: " + msg);
                if (callBack != null) {
                    callBack.onFail(code, msg);
                }
            }
        });
    }

    /**
     * Imports device-rule links from the cached reply. The Result object holds a version and an
     * array string, the same shape as rooms and rules, and the same precondition applies: a cached
     * reply from downloadAllDeviceIfttts with checkDownload false.
     */
    public void dealDownloadAllDeviceIfttts(final IHttpCallBack callBack) {
        InterfaceObj interfaceObj = interfaceObjMap.get(urlDownloadDeviceIfttts);
        String msg = interfaceObj.getMsg();
        JSONObject obj = interfaceObj.getObj();
        JSONArray array;
        final List<Integer> receiver;
        receiver = new ArrayList<>();
        try {
            DataBaseUtil.deleteAllBaseControlDeviceIfttts();
            String jsonStr = obj.getJSONObject("Result").toString();
            DeviceIftttDownloadVO deviceIftttDownloadVO = new Gson().fromJson(jsonStr, DeviceIftttDownloadVO.class);
            int serverVersion = deviceIftttDownloadVO.getVersion();
            String result = deviceIftttDownloadVO.getJsonData();
            String jsonData;
            DeviceIftttVO deviceIftttVO;
            DeviceIfttt deviceIfttt;
            List<DeviceIfttt> baseControlDeviceIftttList;
            baseControlDeviceIftttList = new ArrayList<>();
            array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                String jsonObject = array.getJSONObject(i).toString();
                // Both levels are parsed with fastjson here, while the other import paths in this
                // class use Gson.
                deviceIftttVO = JSON.parseObject(jsonObject, DeviceIftttVO.class);
                jsonData = deviceIftttVO.getJsondata();
                deviceIfttt = JSON.parseObject(jsonData, DeviceIfttt.class);
                baseControlDeviceIftttList.add(deviceIfttt);
            }
            synchronized (DataBaseUtil.class) {
                for (int i = 0; i < baseControlDeviceIftttList.size(); i++) {
                    DataBaseUtil.saveBaseControlDeviceIfttt(baseControlDeviceIftttList.get(i), false, null);
                    receiver.add(i);
                }
            }

            long timestart = System.currentTimeMillis();

            while (receiver.size() < baseControlDeviceIftttList.size()) {
                LogUtils.d("Rilo", "iftttdevice" + receiver.size() + " " + baseControlDeviceIftttList.size());
                if (((System.currentTimeMillis() - timestart) > 15000)) {
                    if (callBack != null) {
                        callBack.onFail(901, null);
                    }
                    return;
                }
            }
            LogUtils.d("Rilo", "deviceIfttt云端版本号：" + serverVersion);
            VersionManager.getInstance().setServerDeviceDbVersion(serverVersion);
            VersionManager.getInstance().setClientDeviceDbVersion(serverVersion);
            if (callBack != null) {
                callBack.onSuccess(obj, msg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads firmware into a subfolder of the OTA path. subFolder light with otaType 2 writes
     * <otaPath>/light/bridge-2.bin, whose absolute path arrives as msg in onSuccess.
     */
    public void downloadOtaFirm(String url, String subFolder, short otaType, IHttpCallBack callBack) {
        doDownload(url, OTAMaganer.getInstance().getOtaPath() + "/" + subFolder, otaType, callBack);
    }

    //请求分享二维码
    public void share(final String shareName, List<Room> roomList, List<BaseControlDevice> deviceList, int cloudCode, final IHttpCallBack callBack) {
        // Builds a ShareVo from the given rooms and devices plus every IFTTT rule and device-rule
        // link in the local database, then posts it with the share name, cloudCode as sharetype
        // and the current opcode. roomList and deviceList must be non-null, and the rule tables
        // are sent whole, not filtered by the given rooms or devices.
        ShareVo shareVo = new ShareVo();
        //封装RoomList
        List<RoomVO> roomVOList = new ArrayList<>();
        for (int i = 0; i < roomList.size(); i++) {
            RoomVO roomVO = new RoomVO();
            // Only id, area name and gpNo of each room go into the share, the same three fields
            // updateAllRooms uploads.
            Room tempRoom = new Room();
            tempRoom.setRoomId(roomList.get(i).getRoomId());
            tempRoom.setAreaName(roomList.get(i).getAreaName());
            tempRoom.setGpNo(roomList.get(i).getGpNo());
            roomVO.setJsondata(JSON.toJSONString(tempRoom));
            roomVOList.add(roomVO);
        }
        String roomInfo = JSON.toJSONString(roomVOList);
        shareVo.setRoominfo(roomInfo);
        //封装IFTTList
        List<Ifttt> iftttList = DataBaseUtil.getIftttList();
        List<IftttVO> iftttVOList = new ArrayList<>();
        for (int i = 0; i < iftttList.size(); i++) {
            IftttVO iftttVO = new IftttVO();
            // Rules are shared through their getJsonIfttt string, whereas updateAllIfttts sends a
            // fastjson dump of the whole object.
            iftttVO.setJsondata(iftttList.get(i).getJsonIfttt());
            iftttVOList.add(iftttVO);
        }
        String iftttInfo = JSON.toJSONString(iftttVOList);
        shareVo.setIftttinfo(iftttInfo);
        //封装DeviceIFTTTLIst
        List<DeviceIfttt> baseDeviceIftttList = DataBaseUtil.getBaseControlDeviceIftttList();
        List<DeviceIftttVO> deviceIftttVOList = new ArrayList<>();
        for (int i = 0; i < baseDeviceIftttList.size(); i++) {
            DeviceIftttVO deviceIftttVO = new DeviceIftttVO();
            deviceIftttVO.setJsondata(JSON.toJSONString(baseDeviceIftttList.get(i)));
            deviceIftttVOList.add(deviceIftttVO);
        }
        String iftttDeviceInfo = JSON.toJSONString(deviceIftttVOList);
        shareVo.setIftttdevicemapinfo(iftttDeviceInfo);

        //封装设备信息
        List<ShareDeviceVO> shareDeviceVOList = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            ShareDeviceVO shareDeviceVO = new ShareDeviceVO();
            shareDeviceVO.setMac(deviceList.get(i).getMac());
            // Each device is shared by MAC alone with permission "1". Its stored JSON is not
            // included.
            shareDeviceVO.setPermission("1");
            shareDeviceVOList.add(shareDeviceVO);
        }
        String deviceInfo = JSON.toJSONString(shareDeviceVOList);
        shareVo.setDeviceinfo(deviceInfo);

        //封装所有信息
        String shareInfo = new Gson().toJson(shareVo);
        LogUtils.d("Rilo", "shareInfo: " + shareInfo);

        // Each ShareVo field is already a JSON string, so shareinfo nests JSON strings inside a
        // JSON object. For example, roominfo is a string whose content is an array of objects that
        // each hold a jsondata string.
        RequestBody body = new FormBody.Builder()
                .add("sharename", shareName)
                .add("sharetype", "" + cloudCode)
                .add("shareinfo", shareInfo)
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .build();

        url = String.format(urlShareDevices, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    // Result is the new share code. It is added to ShareManager's list and saved
                    // locally under the given name before the caller is told.
                    String shareCode = obj.getString("Result");
                    Share share = new Share();
                    share.setSharename(shareName);
                    share.setSharecode(shareCode);
                    ShareManager.getInstance().addOrUpdateShareToList(share);
                    DataBaseUtil.saveShare(share);
                    callBack.onSuccess(obj, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    /**
     * Replaces the local share list with the server's list for the current opcode, in memory first
     * and then in the database by deleting all rows and saving each share.
     */
    public void getAllShares(final IHttpCallBack callBack) {
        RequestBody body = new FormBody.Builder()
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .build();
        url = String.format(urlGetShares, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    LogUtils.d("Rilo", "getAllShares obj:" + obj);
                    JSONArray array = obj.getJSONArray("Result");
                    List<Share> shareList = new ArrayList<>();
                    String str;
                    Share share;
                    for (int i = 0; i < array.length(); i++) {
                        str = array.getString(i);
                        share = new Gson().fromJson(str, Share.class);
                        shareList.add(share);
                    }
                    ShareManager.getInstance().setShareList(shareList);
                    DataBaseUtil.deleteAllShares();
                    for (int i = 0; i < shareList.size(); i++) {
                        DataBaseUtil.saveShare(shareList.get(i));
                    }
                    callBack.onSuccess(obj, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // Code 127 arrives through allWrongSet and is treated as an empty share list.
                // Memory and database are cleared and the caller gets onSuccess with a null
                // object, so callers must not dereference obj in that case.
                if (code == 127) {
                    ShareManager.getInstance().setShareList(new ArrayList<Share>());
                    DataBaseUtil.deleteAllShares();
                    callBack.onSuccess(null, null);
                } else {
                    callBack.onFail(code, msg);
                }
            }
        });
    }

    /**
     * Deletes one share code on the server only. The local list and database rows are not changed
     * here, and the reply passes straight to the caller.
     */
    public void deleteShare(Share share, final IHttpCallBack callBack) {
        RequestBody body = new FormBody.Builder()
                .add("sharecodes", share.getSharecode())
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .build();
        LogUtils.d("Rilo", "deleteShare: " + share.getSharecode() + " opcode:" + (String) SPUtils.get("opcode", ""));
        url = String.format(urlDeleteShares, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        doPost(url, body, callBack);
    }

    /**
     * Pulls the data behind a share code and replaces the local rooms, devices, IFTTT rules and
     * device-rule links table by table, then reloads AreaManager and DeviceManager before
     * reporting success. The request is signed with the MD5 of share code + version + a fixed
     * suffix. An empty Result gives no callback, and a JSON error gives onFail(11, null) after any
     * tables already replaced.
     */
    public void downloadUserDevice(final String shareCode, final String version, final IHttpCallBack callBack) {
        RequestBody body = new FormBody.Builder()
                .add("sign", EncryptDecryptUtil.md5(shareCode + version + "<sign-salt>"))
                .add("sharecode", shareCode)
                .add("version", version)
                .build();
        LogUtils.d("Rilo", "sign:" + EncryptDecryptUtil.md5(shareCode + version + "<sign-salt>") + " 分享码：" + shareCode + " version：" + version);
        doPost(urlShareDown, body, new IHttpCallBack() {

            // Holds the version of the last device entry so the nested manager callbacks, which
            // finish later, can record it as the user's version.
            int versionServer;

            @Override
            public void onSuccess(final JSONObject obj, final String msg) {
                LogUtils.d("Rilo", "下载用户数据成功: " + msg);
                JSONObject resultObj;
                JSONArray array;
                versionServer = 0;
                try {
                    resultObj = obj.getJSONObject("Result");
                    if ((resultObj != null) && (resultObj.length() > 0)) {
                        // The opcode and oppleid values are discarded, but getString throws when
                        // either key is missing, so both must be present before any table is
                        // cleared.
                        resultObj.getString("opcode");
                        resultObj.getString("oppleid");
                        String pwd = resultObj.getString("oppwd");
                        //调试模式下使用固定密码，否则使用返回的oppwd
                        if (BLEApplication.mode == 1) {
                            SPUtils.put("newpwd", "<debug-password>");
                        } else {
                            if (pwd != null) {
                                SPUtils.put("newpwd", pwd);
                            }
                        }
                        DataBaseUtil.deleteAllRooms();
                        // JSONObject.get throws when a key is absent, so roominfo, deviceinfo,
                        // ifftttinfo and iftttdevicemapinfo must all be present in Result. get
                        // never returns null, so this null check never skips roominfo.
                        Object roominfo = resultObj.get("roominfo");
                        if (roominfo != null) {
                            array = new JSONArray(roominfo.toString());
                            List<Room> roomList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                String deviceStr = array.getJSONObject(i).toString();
                                RoomVO roomVO = new Gson().fromJson(deviceStr, RoomVO.class);
                                Room room = new Gson().fromJson(roomVO.getJsondata(), Room.class);
                                roomList.add(room);
                            }
                            if (roomList.size() > 0) {
                                for (int i = 0; i < roomList.size(); i++) {
                                    DataBaseUtil.saveRoom(roomList.get(i), false, null);
                                }
                            }
                        }
                        // Devices are cleared even when deviceinfo holds no entries. In that case
                        // versionServer stays 0 and that 0 is what gets recorded as the user
                        // version.
                        DataBaseUtil.deleteAllDevices(true);

                        array = new JSONArray(resultObj.get("deviceinfo").toString());
                        String deviceStr;
                        DeviceVO deviceVO;
                        String jsonData;
                        List<BaseControlDevice> baseControlDeviceList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            deviceStr = array.getJSONObject(i).toString();
                            deviceVO = new Gson().fromJson(deviceStr, DeviceVO.class);
                            //获取云端版本号
                            versionServer = deviceVO.getVersion();
                            jsonData = JsonUtils.getJsonAfterDeal(deviceVO.getJsondata());
                            BaseControlDevice baseControlDevice = new Gson().fromJson(jsonData, BaseControlDevice.class);
                            baseControlDeviceList.add(baseControlDevice);
                        }
                        if (baseControlDeviceList.size() > 0) {
                            for (int i = 0; i < baseControlDeviceList.size(); i++) {
                                DataBaseUtil.saveBleDevice(baseControlDeviceList.get(i), false, null);
                            }
                        }

                        DataBaseUtil.deleteAllIfttts();
                        Object iftttObj = resultObj.get("ifftttinfo");
                        // A JSON null prints as the text null, so this test skips the rule list
                        // while the table stays cleared. The device-rule links below use the same
                        // test.
                        if ((iftttObj != null) && (!iftttObj.toString().equals("null"))) {
                            array = new JSONArray(iftttObj.toString());
                            List<Ifttt> iftttList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                String iftttStr = array.getJSONObject(i).toString();
                                IftttVO iftttVO = new Gson().fromJson(iftttStr, IftttVO.class);
                                // The rule is stored straight from the VO's jsondata, without the
                                // second parse of an embedded string that dealDownloadAllIfttts
                                // performs.
                                Ifttt ifttt = new Gson().fromJson(iftttVO.getJsondata(), Ifttt.class);
                                iftttList.add(ifttt);
                            }
                            if (iftttList.size() > 0) {
                                for (int i = 0; i < iftttList.size(); i++) {
                                    DataBaseUtil.saveIfttt(iftttList.get(i), false, null);
                                }
                            }
                        }

                        DataBaseUtil.deleteAllBaseControlDeviceIfttts();
                        Object iftttDeviceObj = resultObj.get("iftttdevicemapinfo");
                        if ((iftttDeviceObj != null) && (!iftttDeviceObj.toString().equals("null"))) {
                            array = new JSONArray(iftttDeviceObj.toString());
                            List<DeviceIfttt> deviceIftttList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                String deviceIftttStr = array.getJSONObject(i).toString();
                                DeviceIftttVO deviceIftttVO = new Gson().fromJson(deviceIftttStr, DeviceIftttVO.class);
                                LogUtils.d("Rilo", "onSuccess: deviceIftttVO.getJsondata() = " + deviceIftttVO.getJsondata());
                                DeviceIfttt deviceIfttt = new Gson().fromJson(deviceIftttVO.getJsondata(), DeviceIfttt.class);
                                deviceIftttList.add(deviceIfttt);
                            }
                            if (deviceIftttList.size() > 0) {
                                for (int i = 0; i < deviceIftttList.size(); i++) {
                                    DataBaseUtil.saveBaseControlDeviceIfttt(deviceIftttList.get(i), false, null);
                                }
                            }
                        }

                        // Managers reload in order: areas first, then the BLE device list. Only
                        // after both succeed are the share code stored under now_share and the
                        // user versions set, and a failure in either passes that manager's code
                        // and message to the caller.
                        AreaManager.getInstance().init(new IMsgCallBack() {
                            @Override
                            public void onSuccess(int areaCode, String areaMsg, List<?> areaValues) {
                                DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int listCode, String listMsg, List<?> listValues) {
                                        LogUtils.d("Rilo", "用户数据云端版本号：" + versionServer);
                                        SPUtils.put("now_share", shareCode);
                                        VersionManager.getInstance().setUserServerDeviceDbVersion(versionServer);
                                        VersionManager.getInstance().setUserClientDeviceDbVersion(versionServer);
                                        callBack.onSuccess(obj, msg);
                                    }

                                    @Override
                                    public void onFail(int listCode, String listMsg, List<?> listValues) {
                                        callBack.onFail(listCode, listMsg);
                                    }
                                });
                            }

                            @Override
                            public void onFail(int areaCode, String areaMsg, List<?> areaValues) {
                                callBack.onFail(areaCode, areaMsg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    int errorCode = 11;
                    String errorMsg = null;
                    callBack.onFail(errorCode, errorMsg);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //检测token是否可用
    public void checkToken(final IHttpCallBack callback) {
        // Posts an empty form to check the stored token. Results follow doPost, so a 104 reply
        // also triggers the delayed logout in allWrongSet.
        RequestBody body = new FormBody.Builder()
                .build();
        url = String.format(urlCheckToken, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        doPost(url, body, callback);
    }

    //下载trigger
    public void downloadTrigger(String[] inputSKus, final IHttpCallBack callBack) {
        // Joins the SKU strings with commas, so {"a","b"} becomes a,b and an empty array sends an
        // empty list. The reply replaces the whole local trigger table.
        String inputSKu = "";
        for (int i = 0; i < inputSKus.length; i++) {
            inputSKu += inputSKus[i];
            if (i != (inputSKus.length - 1)) {
                inputSKu += ",";
            }
        }
        LogUtils.d("Rilo", "inputSKu = " + inputSKu);
        url = String.format(urlDownloadTriggerII, inputSKu);
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                List<SKUTrigger> result = new ArrayList<>();
                List<SKUTrigger> resultTemp = new ArrayList<>();
                JSONArray array;
                try {
                    array = obj.getJSONArray("Result");
                    for (int i = 0; i < array.length(); i++) {
                        SKUTriggerIIVO skuTriggerIIVO = JSON.parseObject(array.get(i).toString(), SKUTriggerIIVO.class);
                        SKUTrigger skuTrigger = new SKUTrigger();
                        // ClassSku is parsed as hex after its first two characters. The upper 16
                        // bits give the class and the lower 16 bits the sku, so 0x00050003 yields
                        // class 5 and sku 3.
                        skuTrigger.setProClass((short) (Integer.parseInt(skuTriggerIIVO.getClassSku().substring(2), 16) >> 16));
                        skuTrigger.setProSku((short) (Integer.parseInt(skuTriggerIIVO.getClassSku().substring(2), 16) & 0xffff));
                        skuTrigger.setTrigger(com.alibaba.fastjson.JSONArray.toJSONString(skuTriggerIIVO.getTriggerList()));
                        skuTrigger.setVersion((short) skuTriggerIIVO.getVersion());
                        resultTemp.add(skuTrigger);
                    }
                    // Entries with the same class, sku and version collapse into one. A later
                    // duplicate overwrites the earlier one in place, so first-appearance order is
                    // kept: A1, B1, A1' becomes A1', B1.
                    boolean isExit = false;
                    SKUTrigger temp;
                    for (int i = 0; i < resultTemp.size(); i++) {
                        isExit = false;
                        temp = resultTemp.get(i);
                        for (int j = 0; j < result.size(); j++) {
                            if ((temp.getProClass() == result.get(j).getProClass()) && (temp.getProSku() == result.get(j).getProSku()) && (temp.getVersion() == result.get(j).getVersion())) {
                                result.set(j, temp);
                                isExit = true;
                            }
                        }
                        if (!isExit) {
                            result.add(temp);
                        }
                    }
                    // The old triggers are deleted only after the whole reply has parsed. A
                    // malformed reply leaves them in place and the caller uncalled.
                    DataBaseUtil.deleteAllTriggers();
                    for (int i = 0; i < result.size(); i++) {
                        LogUtils.d("Rilo", "存储的trigger：" + result.get(i).getProClass() + " " + result.get(i).getProSku() + " " + result.get(i).getVersion());
                        DataBaseUtil.saveSkuTrigger(result.get(i));
                    }
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (callBack != null) {
                    callBack.onFail(code, msg);
                }
            }
        });
    }

    //下载管理员列表
    public void downloadAllManagers(final IHttpCallBack callBack, final boolean checkDownload) {
        // With checkDownload true the reply is only passed on. Otherwise each Result entry becomes
        // a Manager whose email is the VO's user id and whose name is its user name, and the list
        // replaces both ManagerManager's list and the manager table. callBack must be non-null.
        url = String.format(urlDownloadManagers, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                LogUtils.d("Rilo", "下载所有管理员成功: " + msg);
                if (!checkDownload) {
                    try {
                        JSONArray array = obj.getJSONArray("Result");
                        List<Manager> managerList = new ArrayList<>();
                        String str;
                        ManagerVO vo;
                        Manager temp;
                        for (int i = 0; i < array.length(); i++) {
                            str = array.get(i).toString();
                            vo = new Gson().fromJson(str, ManagerVO.class);
                            temp = new Manager();
                            temp.setEmail(vo.getUserId());
                            temp.setName(vo.getUserName());
                            managerList.add(temp);
                        }
                        ManagerManager.getInstance().setManagerList(managerList);
                        DataBaseUtil.deleteAllManagers();
                        for (int i = 0; i < managerList.size(); i++) {
                            DataBaseUtil.createOrUpdateManager(managerList.get(i));
                        }
                        callBack.onSuccess(obj, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.onFail(11, null);
                    }
                } else {
                    callBack.onSuccess(obj, msg);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtils.d("Rilo", "下载所有管理员失败: " + msg + code);
                callBack.onFail(code, msg);
            }
        });
    }

    //创建管理员
    public void createManager(final Manager manager, final IHttpCallBack callBack) {
        // Creates a manager on the server and changes nothing locally. downloadAllManagers is the
        // method in this class that rebuilds the local list and table.
        url = String.format(urlCreateManager, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .add("email", manager.getEmail())
                .add("username", manager.getName())
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //修改管理员名称
    public void modifyManagerName(final Manager manager, final IHttpCallBack callBack) {
        // Sends only email and new name, without the opcode. On success the change reaches
        // ManagerManager's in-memory list, and the manager table is not written here.
        url = String.format(urlModifyManagerName, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("email", manager.getEmail())
                .add("username", manager.getName())
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                ManagerManager.getInstance().updateManager(manager);
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //删除管理员
    public void deleteManager(final Manager manager, final IHttpCallBack callBack) {
        // The form keys here start with capitals (Manageremail, Opcode), unlike the lower-case
        // keys of createManager. On success the manager leaves both the in-memory list and the
        // database.
        url = String.format(urlDeleteManager, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("Manageremail", manager.getEmail())
                .add("Opcode", (String) SPUtils.get("opcode", ""))
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                ManagerManager.getInstance().delete(manager);
                DataBaseUtil.deleteManager(manager);
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //转移管理员
    public void transferManager(final Manager oldManager, final Manager nowManager, final IHttpCallBack callBack) {
        // Replaces oldManager with nowManager on the server and sends the new manager's name.
        // Locally only ManagerManager's list changes: the old entry is removed, then the new one
        // is added.
        url = String.format(urlTransferManager, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("Oldemail", oldManager.getEmail())
                .add("Newemail", nowManager.getEmail())
                .add("Opcode", (String) SPUtils.get("opcode", ""))
                .add("Username", nowManager.getName())
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                ManagerManager.getInstance().delete(oldManager);
                ManagerManager.getInstance().addManagerToList(nowManager);
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //修改项目名称
    public void modifyProjectName(final Project project, final IHttpCallBack callBack) {
        // Sends the project's own opcode, not the stored current one, with its new name. On
        // success the project is saved and op_name in SPUtils takes the new name whichever project
        // was renamed.
        url = String.format(urlModifyProjectName, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("opcode", project.getOpCode())
                .add("newopname", project.getOpName())
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                project.createOrUpdate();
                SPUtils.put("op_name", project.getOpName());
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //注销账号
    public void deleteAccount(final IHttpCallBack callBack) {
        // On success the user is logged out through BusinessManager before the caller is told.
        url = String.format(urlAccountDel, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                BusinessManager.getInstance().logOut();
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //删除项目
    public void deleteProject(final Project project, final IHttpCallBack callBack) {
        // On success the project leaves ProjectManager's list only. This method does not touch the
        // stored current opcode.
        url = String.format(urlDeleteProject, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("opcode", project.getOpCode())
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                ProjectManager.getInstance().removeProjectFromList(project);
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //更换调试人员邮箱
    public void changeInstallerEmail(String newEmail, final IHttpCallBack callBack) {
        // Hands the current project over to another email. On success the stored opcode and
        // opcode_download_success become empty strings and every local project is deleted before
        // ProjectManager reloads.
        url = String.format(urlModifyInstallerEmail, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("destemail", newEmail)
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .build();
        doPost(url, body, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                SPUtils.put("opcode", "");
                SPUtils.put("opcode_download_success", "");
                //删除后需要重新加载列表
                DataBaseUtil.deleteAllProjects();
                ProjectManager.getInstance().init();
                callBack.onSuccess(obj, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //发送二维码到邮箱
    public void sendQRCodeToEmail(String destEmail, final IHttpCallBack callBack) {
        // Asks the server to email the current project's share code to destEmail. The reply passes
        // straight through.
        url = String.format(urlSendQRCodeToEmail, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("destemail", destEmail)
                .add("Opcode", (String) SPUtils.get("opcode", ""))
                .build();
        doPost(url, body, callBack);
    }

    //检查App是否强制升级
    public void checkAppMustUpdate(final String versionCode, final IHttpCallBack callBack) {
        // A Result of true means the installed version may be used and gives onSuccess. False
        // becomes onFail(918) with the server message. A reply without a boolean Result leaves the
        // caller uncalled.
        url = String.format(urlCheckAppMustUpdate, versionCode);
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    Boolean result = obj.getBoolean("Result");
                    LogUtils.d("Rilo", "APP是否可用：" + result);
                    if (result) {
                        callBack.onSuccess(obj, msg);
                    } else {
                        callBack.onFail(918, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(code, msg);
            }
        });
    }

    //发送项目信息到邮箱
    public void sendProjectInfoToEmail(String destEmail, final IHttpCallBack callBack) {
        url = String.format(urlSendProjectInfoToEmail, SPUtils.get("oppid", ""), SPUtils.get("token", ""));
        RequestBody body = new FormBody.Builder()
                .add("destemail", destEmail)
                .add("opcode", (String) SPUtils.get("opcode", ""))
                .build();

        doPost(url, body, callBack);
    }

    //获取项目信息
    public void getProjectInfo(final IHttpCallBack callBack) {
        url = String.format(urlGetProjectInfo, SPUtils.get("oppid", ""), SPUtils.get("token", ""), (String) SPUtils.get("opcode", ""));
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    String jsonStr = obj.getJSONObject("Result").toString();
                    ProjectInfoVO item = new Gson().fromJson(jsonStr, ProjectInfoVO.class);
                    ProjectManager.getInstance().setProjectInfo(item);
                    callBack.onSuccess(obj, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ProjectManager.getInstance().setProjectInfo(null);
                    callBack.onFail(11, null);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ProjectManager.getInstance().setProjectInfo(null);
                callBack.onFail(code, msg);
            }
        });
    }

    /**
     * Every negative outcome (Result false, a parse error, or any failure code from doGet) is
     * reported as 920. On success msg carries a Gson string of UpdateInfo built from the nested
     * Message and Version, not the server's top-level message.
     */
    public void checkAppCanUpdate(final String version, final IHttpCallBack callBack) {
        url = String.format(urlCheckAppCanUpdate, version);
        doGet(url, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                try {
                    // Result here is itself an object with its own Result, Message and Version
                    // fields, and all three are required.
                    JSONObject object = obj.getJSONObject("Result");
                    boolean result = object.getBoolean("Result");
                    String message = object.getString("Message");
                    String newVersion = object.getString("Version");
                    UpdateInfo updateInfo = new UpdateInfo();
                    updateInfo.setMsg(message);
                    updateInfo.setLatestVersion(newVersion);
                    LogUtils.d("Rilo", "APP是否可升级：" + object);
                    if (result) {
                        callBack.onSuccess(obj, new Gson().toJson(updateInfo));
                    } else {
                        callBack.onFail(920, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFail(920, msg);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                callBack.onFail(920, msg);
            }
        });
    }

    /**
     * 根据classSku的集合批量下载sku对应的版本信息
     *
     * @param classSkus 传入的classSku的集合
     */
    public void downloadVersionsBySkuList(Collection<Short[]> classSkus, final IHttpCallBack callback) {
        // IsTest is true whenever PhoneUtil reports a non-release environment, so the same call
        // can return test firmware entries.
        SKUVersionModel versionModel = new SKUVersionModel();
        versionModel.setTest(!PhoneUtil.isReleaseEnv());
        List<SkuCondition> conditions = new ArrayList<>();
        // Each array must hold the class at index 0 and the sku at index 1, and a null element
        // fails on unboxing. Every condition asks for SourceType 0.
        for (Short[] classSku : classSkus) {
            short proClass = classSku[0];
            short proSku = classSku[1];
            SkuCondition condition = new SkuCondition();
            condition.setProClass(proClass);
            condition.setProSku(proSku);
            condition.setSourceType((short) 0);
            conditions.add(condition);
        }
        versionModel.setConditions(conditions);
        LogUtils.d("Rilo", "downloadVersionsBySkuList model:" + new Gson().toJson(versionModel));
        // Sent as a JSON body rather than a form. The path is on baseUrlForII, so doPost sets the
        // en-us or zh-cn lang header.
        doPost(baseUrlForII + "/api/Device/GetOtaFileList", RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        new Gson().toJson(versionModel)),
                new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject obj, String msg) {
                        LogUtils.d("Rilo", "下载sku更新数据成功: " + msg);
                        try {
                            JSONArray retArray = obj.getJSONArray("Result");
                            if (retArray != null) {
                                for (int i = 0; i < retArray.length(); i++) {
                                    JSONObject jo = retArray.getJSONObject(i);
                                    int skuClass = jo.getInt("ProClass");
                                    int skuCode = jo.getInt("ProSku");
                                    int version = jo.getInt("Version");
                                    // VersionType is read and discarded, so it is still a required
                                    // key: without it the parse stops and the caller is not
                                    // called. Entries before that point are already stored.
                                    jo.getInt("VersionType");
                                    int sourceType = jo.getInt("SourceType");
                                    String url = jo.getString("Url");
                                    // The cloud version and download URL are kept in OTAMaganer
                                    // under class, sku and source type, so entries with different
                                    // source types for the same SKU do not overwrite each other.
                                    OTAMaganer.getInstance().setSkuCloudVersion((short) skuClass, (short) skuCode, sourceType, version);
                                    OTAMaganer.getInstance().setSkuFirmAddress((short) skuClass, (short) skuCode, sourceType, url);
                                    LogUtils.d("Rilo", "设备skucls:" + SKUUtil.mergeClassSku((short) skuClass, (short) skuCode) + "    sourceType:" + sourceType + "    云端版本:" + OTAMaganer.getInstance().getSkuCloudVersion((short) skuClass, (short) skuCode, sourceType) + "   下载路径:" + OTAMaganer.getInstance().getSkuFirmAddress((short) skuClass, (short) skuCode, sourceType));
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(obj, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        if (callback != null) {
                            callback.onFail(code, msg);
                        }
                    }
                });
    }

    /**
     * Gson writes fields under their Java names, so ProClass, ProSku and SourceType are the exact
     * JSON keys of the request, and renaming a field changes the request.
     */
    private static class SkuCondition {
        short ProClass;
        short ProSku;
        short SourceType;

        public short getProClass() {
            return ProClass;
        }

        public void setProClass(short proClass) {
            ProClass = proClass;
        }

        public short getProSku() {
            return ProSku;
        }

        public void setProSku(short proSku) {
            ProSku = proSku;
        }

        public short getSourceType() {
            return SourceType;
        }

        public void setSourceType(short sourceType) {
            SourceType = sourceType;
        }
    }

    /**
     * Request body for downloadVersionsBySkuList. As with SkuCondition, the field names Conditions
     * and IsTest are the JSON keys.
     */
    private class SKUVersionModel {
        List<SkuCondition> Conditions;
        boolean IsTest;

        public List<SkuCondition> getConditions() {
            return Conditions;
        }

        public void setConditions(List<SkuCondition> conditions) {
            Conditions = conditions;
        }

        public boolean isTest() {
            return IsTest;
        }

        public void setTest(boolean test) {
            IsTest = test;
        }
    }

    /**
     * 上传固件文件到设备
     *
     * @param file     固件文件
     * @param callBack 返回函数
     */
    public void uploadFWToDevice(File file, final IHttpCallBack callBack) {
        // Records the endpoint in url like the other methods. The request itself goes to
        // urlDeviceFW through target(), which may swap in ixvizo.ap.url.
        url = urlDeviceFW;
        doUpdateFile(urlDeviceFW, file, callBack);
    }

    /**
     * Fetches the full SKU list from baseUrlIII, so the lang header is BLEApplication.language
     * unchanged. Result is read as a string, parsed by fastjson into SkuInfo objects and each one
     * is handed to SKUUtil.setSkuInfo before the caller hears of success.
     */
    public void downloadSkuInfo(final IHttpCallBack callBack) {
        doGet(urlGetSkuInfo, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                LogUtils.d("Rilo", "下载skuInfo数据成功: " + msg);
                try {
                    String jsonStr = obj.getString("Result");
                    if (jsonStr != null) {
                        List<SkuInfo> skuInfoList = com.alibaba.fastjson.JSONArray.parseArray(jsonStr, SkuInfo.class);
                        for (int i = 0; i < skuInfoList.size(); i++) {
                            SkuInfo skuInfo = skuInfoList.get(i);
                            LogUtils.d("Rilo", "get skuinfo:" + JSON.toJSONString(skuInfo));
                            SKUUtil.setSkuInfo(skuInfo);
                        }
                    }
                    if (callBack != null) {
                        callBack.onSuccess(obj, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (callBack != null) {
                    callBack.onFail(code, msg);
                }
            }
        });
    }
}
