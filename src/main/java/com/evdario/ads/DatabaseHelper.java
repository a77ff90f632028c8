/*
 * Makes sure two bundled SQLite files, one for words and one for books, exist in the app's
 * database directory, and opens them. Each copy method copies an asset to a fixed file name only
 * when that file is missing. Each get method runs the copy before the open, so callers should use
 * the get methods unless the file is known to be in place.
 */
package com.evdario.ads;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper {

    private Activity activity;

    public DatabaseHelper(Activity act) {
        activity = act;
    }

    /** (字词)拷贝数据库. */
    public void copyWordDatabase() {
        String pack = Navigator.getPackageName(activity);
        // getDatabasePath is used only to find the parent directory, so DB_PATH is the app's
        // database folder with a trailing slash, whatever the package name is.
        String DB_PATH = activity.getDatabasePath(pack).getParent() + "/";
        String DB_NAME = "evdario_woord.woo";
        // 拷贝数据库
        File file = new File(DB_PATH + DB_NAME);
        // The existence check makes the copy a one-time step: an existing file is never replaced,
        // so a changed asset is not picked up over an earlier copy.
        if (!file.exists()) // 判断数据库文件是否存在
        {
            // 不存在，就把assets中的数据库拷贝到指定文件夹中
            File dir = new File(DB_PATH);
            if (!dir.exists()) {
                dir.mkdir();// 不存在创建
            }

            try {
                InputStream is = activity.getBaseContext().getAssets().open("evdario_woord.jet");
                OutputStream os = new FileOutputStream(DB_PATH + DB_NAME);
                byte[] buffer = new byte[1024];
                int length;

                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                os.close();
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // 拷贝中途出错时删掉不完整的文件，下次重新拷贝
                file.delete();
            }
        }
    }

    /** (字词)打开表. */
    public SQLiteDatabase openWordDatabase() {
        // openOrCreateDatabase opens the file read-write. If no copy exists at that path, it
        // creates an empty database there instead of throwing.
        String pack = Navigator.getPackageName(activity);
        String DB_PATH = activity.getDatabasePath(pack).getParent() + "/";
        String DB_NAME = "evdario_woord.woo";
        // 打开数据库
        return SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
    }

    /** (字词)拷贝并打开数据库. */
    public SQLiteDatabase getWordDatabase() {
        // The copy must come first. Opening first would create an empty file, which the existence
        // check would then treat as already copied, so the bundled data would never arrive.
        copyWordDatabase();
        return openWordDatabase();
    }

    /** (文章)拷贝数据库. */
    public void copyBookDatabase() {
        // Same steps as copyWordDatabase, with the book asset and book file name. The two
        // databases are independent files in the same folder.
        String pack = Navigator.getPackageName(activity);
        String DB_PATH = activity.getDatabasePath(pack).getParent() + "/";
        String DB_NAME = "evdario_books.woo";
        // 拷贝数据库
        File file = new File(DB_PATH + DB_NAME);
        if (!file.exists()) // 判断数据库文件是否存在
        {
            // 不存在，就把assets中的数据库拷贝到指定文件夹中
            File dir = new File(DB_PATH);
            if (!dir.exists()) {
                dir.mkdir();// 不存在创建
            }

            try {
                InputStream is = activity.getBaseContext().getAssets().open("evdario_books.jet");
                OutputStream os = new FileOutputStream(DB_PATH + DB_NAME);
                byte[] buffer = new byte[1024];
                int length;

                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                os.close();
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // 拷贝中途出错时删掉不完整的文件，下次重新拷贝
                file.delete();
            }
        }
    }

    /** (文章)打开表. */
    public SQLiteDatabase openBookDatabase() {
        String pack = Navigator.getPackageName(activity);
        String DB_PATH = activity.getDatabasePath(pack).getParent() + "/";
        String DB_NAME = "evdario_books.woo";
        // 打开数据库
        return SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
    }

    /** (文章)拷贝并打开数据库. */
    public SQLiteDatabase getBookDatabase() {
        // Same copy-then-open order as getWordDatabase, for the same reason.
        copyBookDatabase();
        return openBookDatabase();
    }
}
