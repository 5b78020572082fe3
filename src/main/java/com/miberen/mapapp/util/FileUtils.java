package com.miberen.mapapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Round up to the next specified block size.
     */
    public static final long roundUp(long val, int blocksize) {
        // Example: val 5000, blocksize 4096 gives quotient 1, incremented to 2, so 8192 is
        // returned.
        long i = val / blocksize;
        i++;
        return i * blocksize;
    }

    /**
     * If an URI does point to a file in the android file system, return that file.
     * If the URI was something else this will return null.
     * Will return the file if URI points to a valid file, and null if it does not.
     *
     * @param uri The URI to get the file from.
     * @return The file or null.
     */
    public static final File getFileFromUri(Uri uri) {

        if (uri == null) return null;
        File file = null;
        String path = uri.getPath();

        // A path holding a "/raw:" segment carries a plain file path after it, and everything up
        // to and including the marker is dropped. Example: "/document/raw:/storage/x.gpx" becomes
        // "/storage/x.gpx".
        final String segPrefix = "/raw:";
        int index = path.indexOf(segPrefix);
        if (index != -1) {
            path = path.substring(index + segPrefix.length());
        }

        file = new File(path);
        // Only an existing file is returned. A missing path yields null, not a File to create
        // later.
        if (file.exists() == false) {
            file = null;
        }
        return file;
    }

    /**
     * Create a file and parents, if required.
     * If the directory you want to creates files in still does not exist, this may be used to create the full structure,
     * so that files can be created afterwards.
     *
     * @param parent            The known parent directory.
     * @param file              the name of the file to create, including any parent directory portions
     * @param addNoMediaIfMkdir if mkdir is called, this identifies if a .nomedia file will get added.
     * @return The real file.
     */
    public static final File fileWithParents(File parent, String file, boolean addNoMediaIfMkdir) {

        File ret = new File(parent, file);

        File mkParent = ret.getParentFile();
        // Parent directories are created only when the immediate parent is missing. The file
        // itself is never created here.
        if (mkParent != null && !mkParent.exists()) {
            createParentDirs(parent, file, addNoMediaIfMkdir);
        }
        return ret;
    }


    private static final String formatNumber(double value, boolean fixedDigits) {

        // Rounds to two decimals before formatting, and trim() strips the padding of the width-7
        // pattern. Example: 1.23456 with fixed digits becomes "1.23".
        value = (Math.round(value * 100)) / 100.0;

        if (!fixedDigits) {
            return String.format("%7.0f", value).trim();
        } else {
            return String.format("%7.2f", value).trim();
        }
    }

    /**
     * A helper method to give you a human readable file size.
     *
     * @param size - size in bytes
     * @return - string representation of a file size
     */
    public static final String formatSize(long size) {
        StringBuilder sbFileSize = new StringBuilder();
        int i = 0;
        long curSize = size;
        // Each step divides by 1024 and the loop stops after six steps, so i selects the unit.
        // Negative sizes never enter the loop and are printed as Bytes.
        while ((i < 6) && (curSize >= 1024)) {
            curSize /= 1024;
            i++;
        }
        // Example: 3145728 bytes divides twice down to 3, giving "3.00 MB". 1500 bytes gives 1.46
        // KB, printed without decimals as "1 KB".
        switch (i) {
            case 0:
                sbFileSize.append(Long.toString(size));
                sbFileSize.append(" Bytes");
                break;
            case 1:
                sbFileSize.append(formatNumber((size / 1024.0), false));
                sbFileSize.append(" KB");
                break;
            case 2:
                sbFileSize.append(formatNumber((size / (Math.pow(1024.0, i))), true));
                sbFileSize.append(" MB");
                break;
            case 3:
                sbFileSize.append(formatNumber((size / (Math.pow(1024.0, i))), true));
                sbFileSize.append(" GB");
                break;
            case 4:
                sbFileSize.append(formatNumber((size / (Math.pow(1024.0, i))), true));
                sbFileSize.append(" TB");
                break;
            default:
                sbFileSize.append(formatNumber((size / (Math.pow(1024.0, i))), true));
                sbFileSize.append(" PB");
                break;
        }
        return sbFileSize.toString();
    }

    /**
     * Get file extension.
     *
     * @return The file extension without the preceding points.
     */
    public static final String getExtension(String filename) {
        String ext = null;
        if (filename != null) {
            // The last dot counts, so "a.tar.gz" gives "gz". Returns null for a null name or a
            // name without a dot, and "" when the name ends with a dot.
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                if (index == filename.length() - 1) {
                    ext = "";
                } else {
                    ext = filename.substring(index + 1);
                }
            }
        }
        return ext;
    }

    /**
     * Go through all tree nodes; if a node is a directory, go deeper until it finds
     * a non-dir; for each non-dir the callback is invoked.
     */
    public static final void walkFiles(File parentDir, FileCallback<File> callback) {
        // Does nothing for null or a non-directory. A directory whose listing fails (listFiles
        // returns null) is skipped.
        if (parentDir != null && parentDir.isDirectory()) {
            File[] list = parentDir.listFiles();
            if (list != null && list.length != 0) {
                for (int i = 0; i < list.length; i++) {
                    // A callback answering true to shouldStop() stops the walk. The check runs
                    // before every entry at every level, so enclosing walks stop as well.
                    if (callback.shouldStop()) {
                        break;
                    }
                    // Directories are never passed to onFileSelected. Only non-directory entries reach the
                    // callback.
                    if (list[i].isDirectory() && !callback.shouldStop()) {
                        walkFiles(list[i], callback);
                    } else {
                        callback.onFileSelected(list[i]);
                    }
                }
            }
        }
    }

    /**
     * Delete a directory and all its contents.
     *
     * @param dir              the directory to delete
     * @param cancelOrProgress the callback object
     */
    public static final void deleteWithProgress(File dir, CancelableProgress cancelOrProgress) {

        if (dir == null || dir.isDirectory() == false) {
            return;
        }

        // Without a callback no counting pass is needed, so the tree is deleted directly.
        if (cancelOrProgress == null) {
            deleteRecursive(dir);
            return;
        }

        // The total is counted before anything is deleted, so progress runs from 1 up to numFiles.
        // The shared counter is reset here because deleteTreeWithProgress only increments it.
        final int numFiles = countFiles(dir);
        deleteProgress = 0;
        deleteTreeWithProgress(dir, cancelOrProgress, numFiles);
    }

    private static int deleteProgress;

    public static final void deleteTreeWithProgress(File root, CancelableProgress progress, int numFiles) {

        // Cancellation is checked once, on entering each directory, so a directory already in
        // progress finishes all of its files. After a cancel, the enclosing directories still call
        // delete, but File.delete() does not remove a non-empty directory.
        if (!progress.isCancelled()) {

            File[] children = root.listFiles();
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                if (child.isDirectory()) {
                    deleteTreeWithProgress(child, progress, numFiles);
                } else {
                    child.delete();

                    // Only files advance the counter. This matches countFiles, which counts only
                    // non-directories.
                    deleteProgress++;
                    progress.onProgress(deleteProgress, numFiles);
                }
            }

            // The directory goes last, after its contents, since File.delete() removes only empty
            // directories.
            root.delete();
        }
    }

    /**
     * Copies a file.
     *
     * @throws IOException
     */
    public static final void copyFile(File from, File to) throws IOException {
        // An existing target is overwritten. Both streams are handed to transferFileChannel, which
        // closes them.
        FileInputStream fis = new FileInputStream(from);
        FileOutputStream fos = new FileOutputStream(to);
        transferFileChannel(fis, fos);
    }

    /**
     * Copies the content via file channels.
     * Both params will be closed in any case.
     *
     * @throws IOException
     */
    public static final void transferFileChannel(FileInputStream fis, FileOutputStream fos) throws IOException {

        FileChannel fromChannel = null;
        FileChannel toChannel = null;

        try {
            fromChannel = fis.getChannel();
            toChannel = fos.getChannel();
            long count = fromChannel.size();
            // transferTo reads from offset 0 of the source file, whatever the stream's current
            // position is.
            fromChannel.transferTo(0, count, toChannel);
        } finally {
            if (fromChannel != null) {
                fromChannel.close();
            }
            if (toChannel != null) {
                toChannel.close();
            }

            // The streams are closed after their channels, even when the transfer throws.
            fis.close();
            fos.close();
        }
    }

    /**
     * Write contents of inputstream to a new File
     *
     * @param stream    the input
     * @param toWriteTo output file
     * @throws IOException
     */
    public static final void writeStreamToFile(InputStream stream, File toWriteTo) throws IOException {
        // The caller hands over the stream: it is closed here on success and on failure. An
        // existing target file is overwritten.
        if (stream == null) throw new IllegalArgumentException("inputstream must not be null.");
        OutputStream os = null;
        try {
            os = new FileOutputStream(toWriteTo);

            final byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            stream.close();
            if (os != null) {
                os.close();
            }
        }

    }

    /**
     * Adds the content of a file to this zip file.
     * The entry gets named the name of the file.
     *
     * @throws IOException
     */
    public static void addToZip(ZipOutputStream zipOutStream, File file) throws IOException {
        // DEFLATED entries need no size or CRC in advance. The entry is named by the file name
        // alone.
        addFileToZip(zipOutStream, null, file, ZipOutputStream.DEFLATED);
    }

    /**
     * @param path         - the path within the zip file, may be null
     * @throws IOException
     */
    public static void addFileToZip(ZipOutputStream zipOutStream, String path, File file, int method) throws IOException {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);

            // Zip entry names use '/' as separator, so a path ending in '/' yields a double slash.
            ZipEntry entry = new ZipEntry(path == null ? file.getName() : (path + "/" + file.getName()));
            entry.setMethod(method);

            // STORED entries must carry their size and CRC before putNextEntry, so the file is
            // read twice: once here for the CRC and once below to copy the bytes. If the file
            // changes between the two reads, the entry no longer matches its recorded size or CRC.
            if (method == ZipOutputStream.STORED){
                entry.setSize(file.length());

                // STORED requires size + crc !
                CRC32 crc = new CRC32();
                CheckedInputStream crcstream = new CheckedInputStream(new FileInputStream(file), crc);
                while(crcstream.read() != -1){}
                crcstream.close();
                entry.setCrc(crc.getValue());
            }

            zipOutStream.putNextEntry(entry);
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = inStream.read(buffer)) > 0) {
                zipOutStream.write(buffer, 0, count);
            }
            zipOutStream.closeEntry();
        } finally {
            if (inStream != null) {
                try {
                    // Close failures are logged, not thrown, so they never replace an exception
                    // from the copy.
                    inStream.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    private static class FileCounter extends FileCallback.FileCallbackAdapter {
        /**
         * Counts every entry handed to onFileSelected. countFiles reads the result.
         */
        int count = 0;

        @Override
        public void onFileSelected(File file) {
            count++;
        }
    }

    private static FileFilter DIRECTORY_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /**
     * List all directories in the given root.
     * Does not recurse
     *
     * @param root the root directory
     * @return an array of Dir files or null
     */
    public static File[] listDirectories(File root) {
        // Returns null when root is not a directory or cannot be listed.
        return root.listFiles(DIRECTORY_FILTER);
    }

    /**
     * Create the missing parent directories of a file.
     * This is useful if you want to write to a file, but don't know if all directories in the path ({@code file})
     * already exist or will create all dirs in a file path, supplied by the user.
     *
     * @param dir               a parent directory that already exists
     * @param file              the file name of the file you want to write to, including any path relative to the given parent. The
     *                          last item is not created as a directory.
     * @param addNoMediaIfMkdir add a .nomedia file if a parent dir is created via mkdir
     * @return the number of created dirs.
     */
    public static final int createParentDirs(File dir, String file, boolean addNoMediaIfMkdir) {
        // Segments must be separated by '/'. The last segment is the file name and is never
        // created. Example: "a/b/c.txt" under dir creates dir/a and then dir/a/b, returning 2 if
        // both were missing.
        String[] split = file.split("/");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < split.length - 1; i++) {
            sb.append(split[i]);

            File checkMk = new File(dir, sb.toString());
            if (!checkMk.exists()) {
                // A single-level mkdir is enough because each earlier segment was handled in a
                // previous iteration. A failed mkdir is not counted and gets no .nomedia file.
                if (checkMk.mkdir()) {
                    count++;
                    if (addNoMediaIfMkdir) {
                        try {
                            File nomedia = new File(checkMk, ".nomedia");
                            if (!nomedia.exists()) {
                                // .nomedia goes only into directories created by this call. A
                                // failure to create it is logged and does not stop the loop.
                                nomedia.createNewFile();
                            }
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }

            sb.append("/");
        }
        return count;
    }

    /**
     * Copies a file to its destination directory.
     *
     * @param src     The source file.
     * @param destDir Then destination directory to copy the src file to.
     * @return The new copied file.
     * @throws IOException If somethings goes wrong or if src file doesn't exist.
     */
    public static final File copyFileToDir(File src, File destDir) throws IOException {
        if (src == null || destDir == null)
            throw new IllegalArgumentException("src and destDir must not be null");
        if (!destDir.isDirectory() || !destDir.exists())
            throw new IllegalArgumentException("destDir must be a directory and exist");

        // The copy keeps the source name, and a file of that name in destDir is overwritten.
        File targetFile = new File(destDir, src.getName());
        copyFile(src, targetFile);
        return targetFile;
    }

    /**
     * Shared by isValidFileName and sanitizeFileName, so both test and strip the same set of
     * characters.
     */
    private static final char[] INVALID_FILENAME_CHARS = new char[]{
            '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    /**
     * Tests if the given file name is a valid (compatible) file name for the
     * supported file systems.
     *
     * @param fname the file name to test
     * @return true if it is a valid and acceptable file name
     */
    public static final boolean isValidFileName(String fname) {
        // Checks characters only. An empty name counts as valid, and neither length nor reserved
        // names are checked.
        boolean ret = true;

        for (char c : INVALID_FILENAME_CHARS) {
            if (fname.indexOf(c) != -1) {
                ret = false;
                break;
            }
        }

        return ret;
    }


    private static FileFilter FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory();
        }
    };

    public static File[] listRegularFiles(File parent) {
        return parent.listFiles(FILE_FILTER);
    }

    public static final String sanitizeFileName(String fname) {
        // Invalid characters are removed, not replaced, so a name made only of them becomes empty.
        // Example: "a:b?.txt" becomes "ab.txt".
        if (!isValidFileName(fname)) {
            for (char c : INVALID_FILENAME_CHARS) {
                fname = fname.replace(String.valueOf(c), "");
            }
        }
        return fname;
    }

    public static boolean isWritable(File dir) {
        boolean retVal = false;
        if (dir.canWrite()) {
            File testFile = null;
            try {
                // canWrite alone is not taken as proof; actually creating a temp file is. The
                // result stays true even if deleting the test file fails.
                testFile = File.createTempFile(".writetest", null, dir);
                if (testFile.exists()) {
                    testFile.delete();
                }
                retVal = true;
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }

        return retVal;
    }

    public static long getAvailableBytes(String path) {
        StatFs sf = new StatFs(path);

        long size;

        // Before API 18 only the int getters exist. Both values are held in long variables before
        // multiplying, so the product does not overflow int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = sf.getBlockSize();
            long availableBlocks = sf.getAvailableBlocks();
            size = availableBlocks * blockSize;
        } else {
            size = sf.getAvailableBytes();
        }

        return size;
    }

    public static final void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return;

        // A plain file passed in is not deleted; only directories are handled. If the listing
        // fails, the directory is left in place.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursive(files[i]);
                    } else {
                        files[i].delete();
                    }
                }

                fileOrDirectory.delete();
            }
        }
    }

    public static final int countFiles(File fileOrDirectory) {
        // Returns 0 for null or a non-directory. Counts only files, at any depth.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            FileCounter counter = new FileCounter();
            walkFiles(fileOrDirectory, counter);
            return counter.count;
        } else {
            return 0;
        }
    }

    public static final String getFileExtension(File file) {
        return FileUtils.getExtension(file.getName());
    }

    public static int getBlockSize(File cacheRoot) {
        if (cacheRoot == null) {
            throw new IllegalArgumentException("Cache root must not be null");
        }
        int ret;
        try {
            StatFs fs = new StatFs(cacheRoot.getAbsolutePath());
            // getBlockSizeLong exists from API 18 on. Its value is narrowed to int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ret = (int) fs.getBlockSizeLong();
            } else {
                ret = fs.getBlockSize();
            }
        } catch (IllegalArgumentException e) {
            AppLog.logException(e);
            // 8192 bytes is used whenever StatFs rejects the path.
            ret = 1024 * 8;
        }
        return ret;
    }

    public static long getFileAvailableBytes(File file) {
        return FileUtils.getAvailableBytes(file.getAbsolutePath());
    }

    /**
     * Name and size of a file given by its uri.
     */
    public static class FileInfo {
        public final String name;
        public final long size;

        FileInfo(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * The name and size of a content uri from its provider, of a file uri from the file; null when
     * neither can be read.
     */
    public static FileInfo getFileInfo(Context ctx, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int sizeCol = c.getColumnIndex(OpenableColumns.SIZE);
                    return new FileInfo(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)),
                            sizeCol != -1 && !c.isNull(sizeCol) ? c.getLong(sizeCol) : -1);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            return null;
        }
        File f = getFileFromUri(uri);
        return f != null && f.exists() ? new FileInfo(f.getName(), f.length()) : null;
    }
}
