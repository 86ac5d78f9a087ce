/*
 * Keeps the app's log, feedback-image and project-data folders under the internal files directory,
 * and writes queued log lines to a current .txt file on a background thread. init must run first:
 * it queues a setup task that builds the path fields, creates the folders, picks the current log
 * file and prunes stale entries. It then starts a loop that drains logQueue into that file about
 * once a second, while LogsToFile only enqueues timestamped lines. Size limits are handled
 * separately: checkMaxSizeAsync zips the .txt logs and deletes the oldest files until the folder
 * fits, and checkCurrentLogFileMaxSize switches to a fresh file once the current one grows too
 * large.
 */
package com.ixvizo.questionfeedback.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixvizo.questionfeedback.common.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileUtils {
    /**
     * Held statically so the setup task can read it on the executor thread after init has
     * returned.
     */
    private static Context mContext;

    /**
     * These path fields stay empty strings until the setup task in init has run, so any helper
     * called earlier works on empty paths.
     */
    public static String path = "";
    public static String pathBase = "";
    public static String pathLog = "";
    public static String pathPic = "";
    public static String pathProjectData = "";

    /**
     * This is a single thread, so the setup task always finishes before the writer loop starts.
     * Run keeps the thread while init is true, so anything submitted to logExecutor after it
     * waits.
     */
    private static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();

    /**
     * The size check has its own thread so it is not stuck behind the endless writer loop on
     * logExecutor.
     */
    private static final ExecutorService sizeCheckExecutor = Executors.newSingleThreadExecutor();
    //初始化文件夹
    public static void init(Context context){
        mContext = context;
        logExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //是什么：文件缓存目录
                //使用用于存储与您的应用相关联的常规文件。当用户卸载你的应用的时候，Android系统将把下面目录中的所有内容都删除
                //路径： /data/data/<package_name>/files/
                pathBase = mContext.getFilesDir() + File.separator ;
                FileUtils.creatFileDir(pathBase);

                // Each derived path ends with a separator, because later code appends file names
                // directly to it.
                path = pathBase+"ixvizo"+File.separator;
                FileUtils.creatFileDir(path);
                pathLog = path+LOG_FILENAME+File.separator;
                pathPic = path+ FEEDBACK_IMAGES_FILENAME +File.separator;
                pathProjectData = path+PATH_PROJECT_DATA_FILENAME+File.separator;
                FileUtils.creatFileDir(pathLog);
                FileUtils.creatFileDir(pathPic);
                FileUtils.creatFileDir(pathProjectData);

                // The log file is chosen before pruning, and both steps finish before the writer
                // loop starts on the same thread.
                FileUtils.initLogFile();
                FileUtils.deleteIxvizoRedundancyFile();
                FileUtils.deleteSevenDaysLogs();

            }
        });

        // Set before the loop is queued, so LogsToFile accepts lines at once; those lines wait in
        // the queue until the setup task finishes and the loop begins draining.
        init = true;
        logExecutor.execute(new Run());
    }

    private static class Run implements Runnable{

        @Override
        public void run() {
            // Drains the queue, sleeps about a second and repeats. Clearing init ends the loop
            // after the current pass, and an interrupt only cuts the sleep short.
            while (true) {
                    FileUtils.toFile();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                if (!init) {
                    break;
                }
            }
        }
    }
    /**
     * Unbounded, thread-safe queue that LogsToFile fills from any thread and that only toFile
     * empties.
     */
    public static ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<>();
    public static volatile boolean init = false;


    public static void deleteAllLogs(){
        File currentfile = new File(pathLog);
        if(!(currentfile.exists() && currentfile.isDirectory())) {
            return;
        }
        // deleteSDFile returns true in every case, so the folder and a fresh log file are always
        // recreated afterwards.
        boolean deleted = deleteSDFile(currentfile);
        if(deleted){
            //删除了所有日志文件重新创建文件
            creatFileDir(pathLog);
            initLogFile();
        }
    }

    public static void slowDeleteLogs(){
        File currentfile = new File(pathLog);
        if(!(currentfile.exists() && currentfile.isDirectory())) {
            return;
        }
        File[] files = currentfile.listFiles();

        // Starts from the first listed entry and keeps the regular file with the smallest
        // lastModified, which is the oldest one. If a directory stays chosen, nothing is deleted.
        File targetFile = files[0];
        for (File file :
                files) {
            if(file.isFile()) {
                if (file.lastModified() < targetFile.lastModified()){
                    targetFile = file;
                }
            }
        }
        if(null != targetFile && targetFile.isFile() ) {
            targetFile.delete();
            Log.i("netlog-log-slowDeleteLogs", "targetFile:"+targetFile.getAbsolutePath() +"");
        }
    }


    /**
     * 递归获取
     * @param file 文件（文件夹）
     * @return 文件夹的总大小 单位 字节
     */
    public static long getFileSize(File file)
    {
        if (file == null || !file.exists())
            return 0;

        // Adds up the lengths of all regular files at or below the given one; null or a missing
        // file counts as 0.
        long size = 0;
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                size += getFileSize(files[i]);
            }
        } else
        {
            size += file.length();
        }

        return size;
    }

    /**
     * Limit for the whole log folder, in whole megabytes.
     */
    public final static int MAX_TOTAL_SIZE = 128;
    public static void checkMaxSize(){
        try {
            // Each .txt log, including the current one, is first replaced by a .zip beside it;
            // toFile then recreates the current file through initLogFile on its next pass.
            ZipUtils.ZipFiles(pathLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file = new File(pathLog);
        // Integer division floors to whole megabytes, so a folder of 128.9 MB reads as 128 and
        // does not exceed the limit.
        long longSize = getFileSize(file)/1024/1024;

        Log.i("netlog-log-checkMaxSizeAsync", "pathLog:"+pathLog+",longSize:"+longSize+",MAX_TOTAL_SIZE:"+MAX_TOTAL_SIZE+"");

        // Each round deletes one oldest file and measures again, until the folder is at most 128
        // MB.
        while (longSize > MAX_TOTAL_SIZE){
            slowDeleteLogs();
            longSize = getFileSize(file)/1024/1024;
        }
    }
    public static void checkMaxSizeAsync(){
        sizeCheckExecutor.execute(new Runnable() {
            @Override
            public void run() {
                checkMaxSize();
            }
        });
    }

    /**
     * Per-file limit in whole megabytes; after flooring, a file must reach 31 MB before rollover
     * happens.
     */
    public final static int MAX_FILE_SIZE = 30;
    public static void checkCurrentLogFileMaxSize(){
        if(null != currentLogFile && currentLogFile.exists()) {
            long fileLength = currentLogFile.length();
            long longSize = fileLength / 1024 / 1024;

            Log.i("netlog-log-checkCurrentLogFileMaxSize", "currentLogFile:"+currentLogFile.getAbsolutePath()+",size:"+longSize+",MAX_FILE_SIZE:"+MAX_FILE_SIZE+"");
            // Rollover calls initLogFile, which names the file from the current time and reuses it
            // if a file of that name already exists.
            if (longSize > MAX_FILE_SIZE) {
                initLogFile();
            }
        }
    }

    public static boolean LogsToFile(String message){

        // Until init has been called, lines are dropped and false is returned.
        if( !init){
            return false;
        }

        // Each line is prefixed with the current time, including milliseconds, and two spaces
        // before it is queued.
        String currentTime = TimeUtils.calendarToStringSSS(TimeUtils.getCurrentTime());
        String logContent = currentTime+"  "+message;

        logQueue.offer(logContent);
        return true;
    }

    public static final String LOG_FILENAME = "logs";
    public static final String FEEDBACK_IMAGES_FILENAME = "feedbackImages";
    public static final String PATH_PROJECT_DATA_FILENAME = "pathProjectData";
    public static File currentLogFile;

    /**
     * 初始化
     */
    public static void initLogFile() {
        // The file name is the current time from calendarToString2 plus ".txt"; an existing file
        // with that name is kept and appended to.
        String currentFileName = TimeUtils.calendarToString2(TimeUtils.getCurrentTime())+".txt";

        currentLogFile = new File(pathLog+currentFileName);
        //日志文件找不到时
        if (!currentLogFile.exists()) {
            //日志文件找不到时自己创建
            makeFilePath(pathLog, currentFileName);
        }
    }


    public static volatile boolean isWriteThreadLive = false;


    public static boolean toFile() {

        // When there is no usable file, a new one is set up and the queue is left untouched, so
        // its lines are written on the next pass.
        if(null == currentLogFile || !currentLogFile.exists()){
            initLogFile();
            return false;
        }

        FileWriter fileWriter = null;
        try {
            // Opens in append mode and writes every queued line, including lines added while
            // writing, each on its own line.
            fileWriter = new FileWriter(currentLogFile, true);
            //建立BufferedWriter包装fw, 这样才有 bw.write(str) 这样的功能.
            BufferedWriter bw = new BufferedWriter(fileWriter);
            while (!logQueue.isEmpty()){
                bw.write(logQueue.poll());
                bw.newLine();
            }
            // Closing the BufferedWriter flushes the buffered text. The finally block closes the
            // FileWriter again in case an exception skipped these calls.
            bw.close();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns true even after an IOException was caught.
        return true;
    }


    /**
     * 删除7天前的日志
     */
    public static void deleteSevenDaysLogs() {
        // Age is the difference in milliseconds between now and each entry's last modification,
        // compared with Constants.SECOND_SEVENDAY. Entries at or past that limit, whether files or
        // folders, are removed.
        long currentTime = System.currentTimeMillis();
        QuestionLogPrint.d("当前时间：" + currentTime);

        List<File> filesAllName = getFilesAllName(pathLog);
        for (int i = 0; i < filesAllName.size(); i++) {
            File currentfile = filesAllName.get(i);
            long lastModified = currentfile.lastModified();
            long fileAge = currentTime - lastModified;
            QuestionLogPrint.d("检测是否需要删除currentfile:" + currentfile.getAbsolutePath() + "   " + "文件时间："+ lastModified +"  时间差："+ fileAge+ " 是否大于7天："+ (fileAge >= Constants.SECOND_SEVENDAY));
            if (fileAge >= Constants.SECOND_SEVENDAY) {
                deleteSDFile(currentfile);
            }
        }
    }

    /**
     * 删除opple目录下多余的文件
     */
    public static void deleteIxvizoRedundancyFile() {
        QuestionLogPrint.d("检测并删除opple目录下多余文件start");
        // Every entry directly under the app folder other than logs, feedbackImages and
        // pathProjectData is deleted recursively.
        File currentfile = new File(path);
        if ( currentfile.exists() && currentfile.isDirectory()) {
            File[] files = currentfile.listFiles();
            for (int i = 0,len = files.length; i < len; i++) {
                File childFile = files[i];
                if (!fileNameLegal(childFile.getName())) {
                    deleteSDFile(childFile);
                }
            }
        }
    }

    /**
     * logs 、feedbackImages 、pathProjectData
     */
    private static boolean fileNameLegal(String name) {
        QuestionLogPrint.d("检测opple目录下文件名:" + name + "");
        // Empty names never match, and matching against the three folder names is exact and
        // case-sensitive.
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        if (TextUtils.equals(name, LOG_FILENAME) ||
                TextUtils.equals(name, FEEDBACK_IMAGES_FILENAME) ||
                TextUtils.equals(name, PATH_PROJECT_DATA_FILENAME)
        ) {
            return true;
        }
        return false;
    }

    public static List<File> getFilesAllName(String path) {
        File file =new File(path);
        File[] files = file.listFiles();
        // listFiles returns null for a missing path or a plain file, which yields an empty list.
        if (files == null){
            Log.e("error","空目录");
            return new ArrayList<>();
        }
        List<File> listFile = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            listFile.add(files[i]);
        }
        return listFile;
    }

    /**
     *
     * @param filePathDir
     * @return 文件夹
     */
    public static File creatFileDir(String filePathDir){
        QuestionLogPrint.d("creat filePathDir："+filePathDir);
        File dir = new File(filePathDir );
        try {
            // Missing parent folders are created too; the File is returned whether or not creation
            // succeeded.
            if (!dir.exists()) {//判断文件目录是否存在
                boolean mkdirs = dir.mkdirs();
                System.out.println(mkdirs);
            }
        } catch (Exception e) {

            QuestionLogPrint.d("创建文件夹失败");
        }
        return dir;

    }


    /**
     *
     * @param filePathDir
     * @param name
     * @return 文件
     */
    public static File makeFilePath(String filePathDir, String name) {
        File file = null;
        File dir = new File(filePathDir );
        try {
            if (!dir.exists()) {//判断文件目录是否存在
                dir.mkdirs();
            }
        } catch (Exception e) {

            QuestionLogPrint.d("生成文件失败");
        }
        try {
            // The name is appended directly, so filePathDir must end with a separator; an existing
            // file is left as it is.
            file = new File(filePathDir + name);
            if (!file.exists()) {
                file.createNewFile();//实现文件生成
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }



    /**
     * 递归删除文件及文件夹
     *
     * @param file 要删除的根目录
     */
    public static boolean deleteSDFile(File file) {
        // Children are deleted before their folder, because a non-empty directory cannot be
        // deleted. The result is true whatever happened.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (File f : files) {
                    deleteSDFile(f);
                }
            }
            file.delete();
        }
        return true;
    }

    /**
     * 将源文件复制到目标文件中
     *
     * @param filePath 源文件路径
     * @param newPath  目标文件路径
     * @throws IOException
     */
    public static void copyFile(String filePath, String newPath) throws IOException {
        File oldFile = new File(filePath);
        File newFile = new File(newPath);

        FileInputStream inputStream = new FileInputStream(oldFile);
        try {
            FileOutputStream outputStream = new FileOutputStream(newFile);
            try {
                // Copies in 2 MB chunks. The target is created or overwritten, and both streams
                // are closed even if copying fails.
                byte[] buffer = new byte[1024 * 2048];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    public  static boolean UploaddataLogsToFile(String log) {
        // Project data lines are appended to one fixed file under pathProjectData, which is
        // created on first use.
        File file = new File(pathProjectData +"本地数据项目.txt");
        if(!file.exists()){
            makeFilePath(pathProjectData,"本地数据项目.txt");
        }
        try {
            String dataString = log + "\r\n";
            if (!file.exists()) {
                return false;
            }
            // Mode "rwd" writes file content synchronously to storage on each update. Moving the
            // pointer to the current length makes the line, ending in CRLF and encoded as UTF-8,
            // an append.
            RandomAccessFile randomFile =new RandomAccessFile(file,"rwd");
            try {
                long fileLength = file.length();//获取文件长度
                randomFile.seek(fileLength);//将写文件指针移到文件尾
                //追加到文件末尾
                randomFile.write(dataString.getBytes(Charset.forName("UTF-8")));
            } finally {
                randomFile.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
