/*
 * Builds zip archives with java.util.zip. ZipFolder and zipFile pack a file or a folder tree into
 * one archive. The public ZipFiles walks a folder and replaces each .txt file with a .zip that
 * holds only that file. All three go through the private recursive ZipFiles, which writes one
 * entry per regular file and a separator-ended entry for each empty folder.
 */
package com.ixvizo.questionfeedback.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 压缩文件夹
     *
     * @param srcPath     要压缩的文件夹
     * @param zipFilePath 压缩后的.zip文件路径
     * @throws Exception
     */
    public static void ZipFolder(String srcPath, String zipFilePath) throws Exception {
        FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        try {
            File file = new File(srcPath);
            // The parent path plus a separator is used as the base, so entry names start with the
            // folder's own name; packing /a/logs, for example, gives entries like logs/x.txt.
            ZipFiles(file.getParent() + File.separator, file.getName(), zipOutputStream);
            zipOutputStream.finish();
        } finally {
            // finish above has already completed the archive; both streams are closed here even if
            // packing fails.
            zipOutputStream.close();
            fileOutputStream.close();
        }
    }

    public static void zipFile(String srcFilePath, String zipFilePath) throws Exception {
        File sourceFile = new File(srcFilePath);
        String srcFileName = sourceFile.getName();

        FileOutputStream outputStream = new FileOutputStream(zipFilePath);
        ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
        try {
            // Uses the same base as ZipFolder, so a single file becomes one entry named only by
            // its file name.
            ZipFiles(sourceFile.getParent() + File.separator, srcFileName, zipOutputStream);
            zipOutputStream.finish();
        } finally {
            // Closing the ZipOutputStream also closes the file stream it wraps.
            zipOutputStream.close();
        }
    }

    public static void ZipFiles(String filePath) throws Exception {
        File file = new File(filePath);
        // A .txt file gets a .zip with the same base name in the same folder, so a.txt becomes
        // a.zip. The .txt is deleted only after zipping returns without an exception, and other
        // files are skipped.
        if (file.isFile()) {
            String fileName = file.getName();
            if (fileName.endsWith(".txt")) {
                String zipFileName = fileName.substring(0, fileName.length() - 4) + ".zip";
                String absolutePath = file.getAbsolutePath();
                String zipFilePath = absolutePath.substring(0, absolutePath.length() - 4) + ".zip";
                Log.d("netlog-zipFile", "zipFilePath: " + zipFilePath);
                zipFile(file.getAbsolutePath(), zipFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            // Child names are appended directly to filePath, so the top-level path must end with a
            // separator.
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                ZipFiles(filePath + files[i]);
            }
        }
    }

    /**
     * Entries are named by their path below folderPath, so files of the same name in different
     * folders stay apart.
     */
    private static void ZipFiles(String folderPath, String filePath, ZipOutputStream zipOutputStream) throws Exception {
        // Nothing is written when there is no stream.
        if (zipOutputStream == null)
            return;
        File file = new File(folderPath + filePath);
        if (file.isFile()) {

            // The entry is named by its relative path and its data is streamed in 4 KB chunks; the
            // input file is closed before the entry is closed.
            ZipEntry zipEntry = new ZipEntry(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                zipOutputStream.putNextEntry(zipEntry);

                int len = 0;
                byte[] data = new byte[4096];
                while ((len = inputStream.read(data)) != -1) {
                    zipOutputStream.write(data, 0, len);
                }
            } finally {
                inputStream.close();
            }
            zipOutputStream.closeEntry();
        } else {
            String fileList[] = file.list();
            //若文件夹为空
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.closeEntry();
            }
            //若文件夹不为空
            for (int i = 0; i < fileList.length; i++) {
                ZipFiles(folderPath, filePath + File.separator + fileList[i], zipOutputStream);
            }
        }
    }

}
