/*
 * Builds the file-system paths for book data, audio, word and oral caches, recordings and
 * temporary files under one base folder kept in ServerConfig.storagePath. It also locates files
 * that may sit under an encoded name or in a second folder. chooseBasePath, reached through
 * refreshBasePath, picks that base from the StorageRoots results and sets the shared static
 * fallbackDir. The migrate helpers later copy files from fallbackDir into the base on demand.
 * Lookups such as findFile, resolveFile and resolveAudioPath try the plain name first, then a name
 * from Navigator.encodeText over a fixed prefix plus the stem, then migration. Most methods catch
 * every exception and return null, false or a partial value, so callers must check results.
 */
package com.evdario.ads;

import android.content.Context;

import com.evdario.bean.Book2;
import com.evdario.bean.Bookmark2;
import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;
import com.evdario.util.FileUtils;
import com.evdario.util.StorageRoots;

import java.io.File;

import me.uubook.spoken8000.Cover;

public class FileUtil {
    /**
     * Second folder searched by the migrate helpers; null turns migration off. Only resolveRootDir
     * and chooseBasePath write it, and it is only meaningful together with the storagePath chosen
     * in the same chooseBasePath run.
     */
    private static String fallbackDir;

    /**
     * chooseBasePath already stores the path and catches its own exceptions, so this wrapper
     * writes the same returned value to storagePath a second time.
     */
    public static void refreshBasePath() {
        try {
            ServerConfig.storagePath = chooseBasePath();
        } catch (Exception e) {
        }
    }

    /**
     * Side effect: fallbackDir is set only when an SD card path is found. It then holds the
     * external root's folder as the alternate location. Returns null only when neither StorageRoots
     * call yields a path.
     */
    public static String resolveRootDir() {
        // If getSdCardPath throws, extRoot stays null and fallbackDir keeps whatever value it had
        // from an earlier call. If getExternalRoot throws in the else branch, the SD path is still
        // returned.
        String extRoot = null;
        try {
            extRoot = StorageRoots.getSdCardPath();
            if (extRoot == null) {
                extRoot = StorageRoots.getExternalRoot();
                fallbackDir = null;
            } else {
                fallbackDir = StorageRoots.getExternalRoot() + "/library.example/";
            }
        } catch (Exception e) {
        }
        return extRoot;
    }

    // Chooses the best base path (external vs internal). Called via refreshBasePath().
    public static String chooseBasePath() {
        // Starts empty so that a failure before any assignment yields "" rather than null.
        String basePath = "";
        try {
            String root = resolveRootDir();

            if (root == null) {
                // With no root, the base is the app's internal databases folder, named from the
                // package of Cover, and migration is turned off.
                basePath = "/data/data/" + Cover.class.getPackage().getName() + "/databases/";
                fallbackDir = null;
            } else {
                basePath = root + "/library.example/";
                // The folder counts as present only when Navigator.ensureDir returns true and
                // File.exists then confirms it.
                boolean extExisted = false;
                if (Navigator.ensureDir(basePath)) {
                    extExisted = new File(basePath).exists();
                } else {
                    extExisted = false;
                }

                // When the SD-based folder cannot be confirmed, the base moves to the external
                // root's folder without checking it, and migration is turned off.
                if (!extExisted) {
                    fallbackDir = null;
                    basePath = StorageRoots.getExternalRoot() + "/library.example/";
                } else if (fallbackDir != null) {
                    // If the alternate folder's modified time is more than 1000 (in
                    // StorageRoots.getModifiedTime units) ahead of the chosen one, the two swap. The
                    // newer folder becomes the base, and the older one becomes the source that
                    // migrateLegacyFile() pulls from.
                    if (StorageRoots.getModifiedTime(fallbackDir) - StorageRoots.getModifiedTime(basePath) > 1000) {
                        // root serves as the temporary for the swap. For example, fallback time
                        // 5000 against base time 3500 differs by 1500, so the two swap; 4000
                        // against 3500 differs by only 500, so the order stays.
                        root = fallbackDir;
                        fallbackDir = basePath;
                        basePath = root;
                    }
                }
            }
            // Writing storagePath here lets the path getters work even when chooseBasePath is
            // called directly instead of through refreshBasePath.
            ServerConfig.storagePath = basePath;
        } catch (Exception e) {
        }
        return basePath;
    }

    /**
     * Brings targetFile over from its counterpart under fallbackDir when the target is missing or
     * older. It looks for the plain name there first, then for the encoded name. It returns true
     * only when a copy succeeded, and in that case the source is deleted. A replaced target is
     * renamed to name + ".old" first.
     */
    protected static boolean migrateLegacyFile(String targetFile) {
        if (fallbackDir == null) {
            return false;
        }
        // Only paths under the current base can be mapped to fallbackDir, so any other path gives
        // false.
        if (!targetFile.startsWith(ServerConfig.storagePath)) {
            return false;
        }

        boolean exists = false;
        try {
            // Navigator.replaceAll is given the base and fallbackDir to get the counterpart path
            // under fallbackDir.
            String otherDirFile = Navigator.replaceAll(targetFile, ServerConfig.storagePath, fallbackDir);
            File current = new File(targetFile);
            // When the target is missing, any existing legacy copy is taken, whatever its
            // timestamp.
            boolean loadFromAlt = !current.exists();

            File legacy = new File(otherDirFile);
            if (legacy.exists()) {
                // When both files exist, the legacy one wins only if its lastModified is strictly
                // later. The current file is moved aside to ".old" before the copy.
                if (!loadFromAlt && legacy.lastModified() > current.lastModified()) {
                    current.renameTo(new File(targetFile + ".old"));
                    loadFromAlt = true;
                }
                // The legacy file is deleted only after copyFile reports success, so a failed copy
                // leaves the source in place.
                if (loadFromAlt && FileUtils.copyFile(legacy, new File(targetFile))) {
                    legacy.delete();
                    exists = true;
                }
            } else {
                // Fall back to the hash-encoded name as the last alternate location.
                String extension = otherDirFile.substring(otherDirFile.lastIndexOf(".")).toLowerCase();
                // With no slash, lastIndexOf gives -1 and slash becomes 0, so the whole name is
                // treated as the stem.
                int slash = otherDirFile.lastIndexOf("/") + 1;
                otherDirFile = otherDirFile.substring(0, slash) + Navigator.encodeText("20200109.library.example" + otherDirFile.substring(slash, otherDirFile.lastIndexOf("."))) + extension;

                legacy = new File(otherDirFile);
                if (!legacy.exists()) {
                    // exists is still false at this point, so this returns false when neither form
                    // exists under fallbackDir.
                    return exists;
                }
                if (!loadFromAlt && legacy.lastModified() > current.lastModified()) {
                    current.renameTo(new File(targetFile + ".old"));
                    loadFromAlt = true;
                }
                if (loadFromAlt && FileUtils.copyFile(legacy, new File(targetFile))) {
                    legacy.delete();
                    exists = true;
                }
            }
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Works like migrateLegacyFile but only checks the plain name under fallbackDir, with no
     * encoded-name lookup. The word and oral caches use this variant.
     */
    protected static boolean migrateLegacyFileIfNewer(String filename) {
        if (fallbackDir == null) {
            return false;
        }
        if (!filename.startsWith(ServerConfig.storagePath)) {
            return false;
        }
        boolean loadFromOtherDir = false;
        boolean migrated = false;
        try {
            String otherDirFile = Navigator.replaceAll(filename, ServerConfig.storagePath, fallbackDir);
            File current = new File(filename);
            if (!current.exists()) {
                loadFromOtherDir = true;
            }
            File legacy = new File(otherDirFile);
            if (legacy.exists()) {
                if (!loadFromOtherDir && legacy.lastModified() > current.lastModified()) {
                    current.renameTo(new File(filename + ".old"));
                    loadFromOtherDir = true;
                }
                if (loadFromOtherDir && FileUtils.copyFile(legacy, new File(filename))) {
                    legacy.delete();
                    migrated = true;
                }
            }
        } catch (Exception e) {
        }
        return migrated;
    }

    /**
     * Renames the encoded form of targetFile, in the same folder, to the plain name. Returns true
     * only when the encoded file exists and renameTo succeeds. A name without a dot throws inside
     * substring and gives false.
     */
    private static boolean renameFromHashedName(String targetFile) {
        boolean renamed = false;
        try {
            String extension = targetFile.substring(targetFile.lastIndexOf(".")).toLowerCase();
            int slash = targetFile.lastIndexOf("/") + 1;
            // For example, "/x/data/u5.WOO" gives extension ".woo" and stem "u5". The encoded name
            // is encodeText of the fixed prefix plus "u5", followed by ".woo".
            String oldFile = targetFile.substring(0, slash) + Navigator.encodeText("20200109.library.example" + targetFile.substring(slash, targetFile.lastIndexOf("."))) + extension;

            File hashed = new File(oldFile);
            if (hashed.exists() && hashed.renameTo(new File(targetFile))) {
                renamed = true;
            }
        } catch (Exception e) {
        }
        return renamed;
    }

    public static String getDataDir() {
        String dir;
        // The external layout is recognised by the "/library.example/" suffix that chooseBasePath
        // gives every non-internal base. Otherwise this uses the same internal databases folder
        // that chooseBasePath falls back to.
        if (ServerConfig.storagePath.endsWith("/library.example/")) {
            dir = ServerConfig.storagePath + "data/";
        } else {
            dir = "/data/data/" + Cover.class.getPackage().getName() + "/databases/";
        }
        Navigator.ensureDir(dir);
        return dir;
    }

    /**
     * Types 0, 1, 2, 4 and 5 share the data folder, and every other type gets a per-book folder
     * named by the id. For example, book 42, type 3 with base "/sd/library.example/" gives
     * "/sd/library.example/42/". On the internal layout the per-book folder sits directly under
     * the package folder, not under databases.
     */
    public static String getTypeDir(long bookId, int contentType) {
        String dir;
        if (ServerConfig.storagePath.endsWith("/library.example/")) {
            if (contentType == 0 || contentType == 1 || contentType == 2 || contentType == 4 || contentType == 5) {
                dir = ServerConfig.storagePath + "data/";
            } else if (contentType == 3) {
                dir = ServerConfig.storagePath + bookId + "/";
            } else {
                dir = ServerConfig.storagePath + bookId + "/";
            }
        } else {
            if (contentType == 0 || contentType == 1 || contentType == 2 || contentType == 4 || contentType == 5) {
                dir = "/data/data/" + Cover.class.getPackage().getName() + "/databases/";
            } else if (contentType == 3) {
                dir = "/data/data/" + Cover.class.getPackage().getName() + "/" + bookId + "/";
            } else {
                dir = "/data/data/" + Cover.class.getPackage().getName() + "/" + bookId + "/";
            }
        }
        Navigator.ensureDir(dir);
        return dir;
    }

    /**
     * The name is appended as given, so a nested name such as "a/b" produces a nested folder path.
     */
    public static String getSubDir(String name) {
        String dir = ServerConfig.storagePath + name + "/";
        Navigator.ensureDir(dir);
        return dir;
    }

    /**
     * Checks for the type 1, chapter 0 file. Because it goes through findFile, it may rename an
     * encoded file or migrate one from fallbackDir as a side effect.
     */
    public static boolean isBookCached(long bookId) {
        if (bookId < 1) {
            return false;
        }
        boolean cached = false;
        try {
            if (findFile(bookId, 0, 1) != null) {
                cached = true;
            }
        } catch (Exception e) {
        }
        return cached;
    }

    /**
     * Uses defaultName rather than bookFileBase, so a stored custom file name is ignored. For
     * example, id 7 gives "u7.jet".
     */
    public static String getJetFileName(long bookId) {
        if (bookId < 1) {
            return null;
        }
        return defaultName(bookId) + ".jet";
    }

    /**
     * Returns null for ids below 1 and when building the name throws.
     */
    public static String getDatabasePath(long bookId) {
        if (bookId < 1) {
            return null;
        }
        String dbPath = null;
        try {
            dbPath = FileUtil.getDataDir() + FileUtil.buildWooNameFromId(bookId);
        } catch (Exception e) {
        }
        return dbPath;
    }

    /**
     * Ids below 1 fail at once. Returns false when the book is unknown to findBookById or the copy
     * yields no path.
     */
    public static boolean prepareBook(long bookId) {
        if (bookId < 1) {
            return false;
        }
        boolean success = false;
        try {
            // The book must be known to BookWordService. If the local BookStore lacks it, it is
            // saved there first, so later bookFileBase calls find the stored record.
            Book2 book = BookWordService.findBookById(bookId);
            if (book == null) {
                return false;
            }

            // Store the book info if it isn't stored yet
            Book2 b = BookStore.getBook(Navigator.appContext, bookId);
            if (b == null) {
                BookStore.saveBook(Navigator.appContext, book);
            }

            String jetFileName = FileUtil.getJetFileName(bookId);
            // The .jet name serves as the asset to copy from, while the copy is written under the
            // book's .woo name in the data folder.
            if (FileUtil.copyBookFile(Navigator.appContext, bookId, jetFileName) != null) {
                success = true;
            }
        } catch (Exception e) {
        }
        return success;
    }

    // Copies the asset into the data directory under the book's .woo name unless it is already there
    private static String copyBookFile(Context context, long bookId, String assetFile) {
        String dirPath = FileUtil.getDataDir();
        String outFile = null;
        try {
            // getDataDir already passed dirPath to ensureDir, and this repeats it inside the try.
            Navigator.ensureDir(dirPath);

            String wooName = FileUtil.buildWooNameFromId(bookId);
            File f = new File(dirPath + wooName);
            // An existing file is never overwritten, and its path is returned as if freshly
            // copied.
            if (!f.exists()) {
                FileUtils.copyAsset(context, dirPath, wooName, assetFile);
            }
            // outFile is set only when the steps above did not throw, so a null result means an
            // exception occurred.
            outFile = dirPath + wooName;
        } catch (Exception e) {
        }
        return outFile;
    }

    /**
     * Looks for toFileName in the data folder in this order: the plain name, then the encoded name
     * (renamed to the plain name when possible), then migration from fallbackDir, then a copy of
     * the asset fromFileName. It returns null when all of them fail. With deleteOnExit, the
     * returned file is marked for deletion when the JVM exits.
     */
    public static String resolveFile(Context context, String fromFileName, String toFileName, boolean deleteOnExit) {
        String finalFile = null;
        String dirPath = FileUtil.getDataDir();
        String decodedFile = null;
        // Final file exists, refer to it
        try {
            Navigator.ensureDir(dirPath);
            File plain = new File(dirPath + toFileName);

            if (plain.exists()) {
                finalFile = dirPath + toFileName;
                if (deleteOnExit) {
                    plain.deleteOnExit();
                }
                return finalFile;
            }

            // Hash-encoded name of the file
            String otherFileName;
            // For example, "dict.DB" gives stem "dict" and extension ".db". A name without a dot
            // is encoded whole and gets no extension.
            int point = toFileName.toLowerCase().lastIndexOf(".");
            if (point > -1) {
                String extension = toFileName.substring(point).toLowerCase();
                otherFileName = Navigator.encodeText("20200109.library.example" + toFileName.substring(0, point)) + extension;
            } else {
                otherFileName = Navigator.encodeText("20200109.library.example" + toFileName);
            }

            File hashed = new File(dirPath + otherFileName);
            if (hashed.exists()) {
                // If the rename fails, the encoded path is returned, so the caller still receives
                // a file that exists.
                if (hashed.renameTo(plain)) {
                    decodedFile = dirPath + toFileName;
                } else {
                    decodedFile = dirPath + otherFileName;
                }
                if (deleteOnExit) {
                    hashed.deleteOnExit();
                }
                return decodedFile;
            }

            boolean migrated = false;
            // migrateLegacyFile checks the same name under fallbackDir, then its encoded form
            // there.
            if (decodedFile == null && FileUtil.migrateLegacyFile(dirPath + toFileName)) {
                migrated = true;
                if (deleteOnExit) {
                    plain.deleteOnExit();
                }
                finalFile = dirPath + toFileName;
            }

            if (!migrated) {
                // The asset copy is attempted only when the asset exists, and finalFile is set
                // once copyAsset returns without throwing.
                if (FileUtils.assetExists(context, fromFileName)) {
                    FileUtils.copyAsset(context, dirPath, toFileName, fromFileName);
                    if (deleteOnExit) {
                        plain.deleteOnExit();
                    }
                    finalFile = dirPath + toFileName;
                }
            }
        } catch (Exception e) {
        }
        return finalFile;
    }

    // Deterministic key without quotes, safe to place unescaped inside key='...'
    public static String toStorageKey(String text) {
        return Navigator.encodeText(text);
    }

    /**
     * The file name is encodeText of the whole url plus the url's lowercased extension, placed in
     * the subfolder named by type. For example, a url ending "b.MP3" gets ".mp3". A url without a
     * dot throws inside substring and yields null.
     */
    public static String hashedPath(String url, String type) {
        if (url == null) {
            return null;
        }
        String file = null;
        try {
            String ext = url.toLowerCase();
            String extension = ext.trim().substring(ext.lastIndexOf(".")).toLowerCase();

            String other = Navigator.encodeText(url);
            file = FileUtil.getSubDir(type) + other + extension;
        } catch (Exception e) {
        }
        return file;
    }

    // Resolve path
    public static String resolvePath(String path) {
        String resPath = null;
        if (path == null) {
            return null;
        }
        try {
            if (path.toLowerCase().startsWith(ServerConfig.storageDir)) {
                resPath = Navigator.replaceAll(path, ServerConfig.storageDir, ServerConfig.storagePath);
            } else if (path.startsWith("/") || path.startsWith("\\")) {
                resPath = ServerConfig.storagePath.substring(0, ServerConfig.storagePath.lastIndexOf("/library.example/")) + path;
            } else {
                resPath = ServerConfig.storagePath + path;
            }
        } catch (Exception e) {
        }
        return resPath;
    }

    /**
     * The type 1, chapter 0 name, which is bookFileBase + ".woo". The id is cast to int, so it
     * must fit in an int to be kept intact.
     */
    public static String buildWooNameFromId(long bookId) {
        Bookmark2 bookmark = new Bookmark2();
        bookmark.setBookId((int) bookId);
        bookmark.setChapterId(0);
        bookmark.setType(1);
        bookmark.setUrl("");
        return fileNameFor(bookmark);
    }

    public static String buildFileName(long bookId, long chapterId, int type) {
        Bookmark2 bookmark = new Bookmark2();
        bookmark.setBookId((int) bookId);
        bookmark.setChapterId((int) chapterId);
        bookmark.setType(type);
        bookmark.setUrl("");
        return fileNameFor(bookmark);
    }

    /**
     * Types 0, 1 and 2 use bookFileBase + ".woo". Types 3, 4 and 5 build their own names from the
     * ids; for book 12, chapter 4 these are "u12.4.3.mp3", "t12.4.zip" and "w12.5.woo". Type 6
     * takes its name from the url. Any other type appends the url's extension to the base. If the
     * url parsing throws, the base name (or the last value assigned) is returned.
     */
    public static String fileNameFor(Bookmark2 bookmark) {
        String fileName = bookFileBase(bookmark.getBookId());
        try {
            if (bookmark.getType() == 0 || bookmark.getType() == 2) {
                fileName += ".woo";
            } else if (bookmark.getType() == 3) {
                fileName = "u" + bookmark.getBookId() + "." + bookmark.getChapterId() + "." + bookmark.getType() + ".mp3";
            } else if (bookmark.getType() == 4) {
                fileName = "t" + bookmark.getBookId() + "." + bookmark.getType() + ".zip";
            } else if (bookmark.getType() == 5) {
                fileName = "w" + bookmark.getBookId() + "." + bookmark.getType() + ".woo";
            } else if (bookmark.getType() == 1) {
                fileName += ".woo";
            } else if (bookmark.getType() == 6) {
                String extension = "";
                int slash = bookmark.getUrl().lastIndexOf(".");
                if (slash > -1) {
                    extension = bookmark.getUrl().substring(slash).toLowerCase();
                    int q = extension.indexOf("?");
                    if (q > -1) {
                        extension = extension.substring(0, q);
                    }
                }
                slash = bookmark.getUrl().lastIndexOf("/");
                if (slash > -1) {
                    // A url with a slash but no dot makes the end index -1, which throws and
                    // leaves the book base name as the result.
                    fileName = bookmark.getUrl().substring(slash + 1, bookmark.getUrl().lastIndexOf(".")) + extension;
                } else {
                    fileName = bookmark.getUrl();
                }
            } else {
                // Same query stripping as type 6. A url without a dot throws here and leaves only
                // the base name.
                String extension = bookmark.getUrl().substring(bookmark.getUrl().lastIndexOf(".")).toLowerCase();
                int v = extension.indexOf("?");
                if (v > -1) {
                    extension = extension.substring(0, v);
                }
                fileName += extension;
            }
        } catch (Exception e) {
        }
        return fileName;
    }

    public static boolean fileExists(String filePath) {
        // A null or empty path is reported as missing without touching the file system.
        if (filePath == null || filePath.length() < 1) {
            return false;
        }
        boolean exists = false;
        try {
            File f = new File(filePath);
            exists = f.exists();
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Builds the expected name in the type's folder, then tries in turn: the plain file, a rename
     * from the encoded name in that folder, and migration from fallbackDir. It returns null when
     * none of these works.
     */
    public static String findFile(long bookId, long chapterId, int type) {
        String foundFile = null;
        String dir = FileUtil.getTypeDir(bookId, type);
        try {
            String file = dir + FileUtil.buildFileName(bookId, chapterId, type);
            if (new File(file).exists()) {
                foundFile = file;
            } else if (FileUtil.renameFromHashedName(file)) {
                foundFile = file;
            } else if (FileUtil.migrateLegacyFile(file)) {
                foundFile = file;
            }
        } catch (Exception e) {
        }
        return foundFile;
    }

    /**
     * For example, id 42 gives "u42".
     */
    public static String defaultName(long bookId) {
        return "u" + bookId;
    }

    /**
     * Only a getU7() value of exactly 100 uses the stored file name. Every other value, including
     * those above 100, falls to defaultName. A null book gives "".
     */
    public static String bookName(Book2 bookInfo) {
        if (bookInfo == null) {
            return "";
        }
        if (bookInfo.getU7() == 0) {
            return defaultName(bookInfo.getId());
        } else if (bookInfo.getU7() == 1) {
            return defaultName(bookInfo.getId());
        } else if (bookInfo.getU7() < 100) {
            return defaultName(bookInfo.getId());
        } else if (bookInfo.getU7() == 100) {
            return bookInfo.getFileName();
        }
        return defaultName(bookInfo.getId());
    }

    /**
     * Uses the stored book's name when BookStore has the record and the id-based default
     * otherwise. It returns null only if the lookup throws.
     */
    public static String bookFileBase(long bookId) {
        String base = null;
        try {
            Book2 bookInfo = BookStore.getBook(Navigator.appContext, bookId);
            if (bookInfo != null) {
                base = FileUtil.bookName(bookInfo);
            } else {
                base = FileUtil.defaultName(bookId);
            }
        } catch (Exception e) {
        }
        return base;
    }

    public static String getJetNameForBook(Book2 bookInfo) {
        return FileUtil.bookName(bookInfo) + ".jet";
    }

    public static String getWooNameForBook(Book2 bookInfo) {
        return FileUtil.bookName(bookInfo) + ".woo";
    }

    /**
     * The rank from FeatureFlags maps as follows: 1 or 2 give category 0, 3 through 6 give 1, and
     * 7 or 8 give 4. Any other rank, including 0 or a negative one, gives 0.
     */
    public static int typeToCategory(int type) {
        int bookType = FeatureFlags.getTypeRank(type, "TYPE_BOOK");
        int cat = 0;
        if (bookType == 1 || bookType == 2) {
            cat = 0;
        } else if (bookType == 3 || bookType == 4) {
            cat = 1;
        } else if (bookType == 5 || bookType == 6) {
            cat = 1;
        } else if (bookType == 7 || bookType == 8) {
            cat = 4;
        }
        return cat;
    }

    public static String getCacheDir() {
        // This and the other folder getters below all hang off storagePath, so they move with it
        // whenever chooseBasePath picks a new base.
        String dir = ServerConfig.storagePath + "cache/";
        Navigator.ensureDir(dir);
        return dir;
    }

    public static boolean clearCache() {
        String dir = FileUtil.getCacheDir();
        boolean success = false;
        try {
            // Deletion is delegated to FileUtils.deleteMp3Files on the cache folder, and false is
            // returned if it throws.
            success = FileUtils.deleteMp3Files(new File(dir));
        } catch (Exception e) {
        }
        return success;
    }

    public static void deleteCached(String name) {
        try {
            // The name is resolved relative to the cache folder. A missing file is ignored, and
            // the result of delete is not reported.
            File f = new File(FileUtil.getCacheDir() + name);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
        }
    }

    public static String getTempDir() {
        String dir = ServerConfig.storagePath + "temp/";
        Navigator.ensureDir(dir);
        return dir;
    }

    public static boolean clearTemp() {
        String dir = FileUtil.getTempDir();
        boolean success = false;
        try {
            // deleteRecursive receives the temp folder itself. The next getTempDir call passes the
            // path to ensureDir again.
            success = FileUtils.deleteRecursive(new File(dir));
        } catch (Exception e) {
        }
        return success;
    }

    // ---- Words cache under storagePath ----
    public static String getWordsDir() {
        String dir = ServerConfig.storagePath + "words/";
        Navigator.ensureDir(dir);
        return dir;
    }

    // Normalized lowercase form used as both folder key and file key
    public static String normalizeWord(String expression) {
        // For example, "  Don't Stop " gives "don_t_stop". A null expression throws inside the try
        // and gives null.
        String word = null;
        try {
            word = expression.trim().toLowerCase();
            word = Navigator.replaceAll(word, " ", "_");
            word = Navigator.replaceAll(word, "...", "_");
            word = Navigator.replaceAll(word, "'", "_");
        } catch (Exception e) {
        }
        return word;
    }

    /**
     * Repeats normalizeWord's steps and then appends "_" + speech; for example, "Hello World" with
     * speech 2 gives "hello_world_2". Both methods must stay in step, because wordAudioKeyPath
     * takes the folder from one and the file name from the other.
     */
    public static String wordKey(String expression, int speech) {
        String key = null;
        try {
            key = expression.trim().toLowerCase();
            key = Navigator.replaceAll(key, " ", "_");
            key = Navigator.replaceAll(key, "...", "_");
            key = Navigator.replaceAll(key, "'", "_");
            key += "_" + speech;
        } catch (Exception e) {
        }
        return key;
    }

    public static String wordAudioPath(String word, int speech) {
        try {
            String key = FileUtil.normalizeWord(word);
            // folder is named after the first two characters of the key
            String folder = key.length() > 2 ? key.substring(0, 2) : key;
            return folder + "/" + key + "_" + speech + ".mp3";
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns an absolute path under the words folder with no speech suffix, so "apple" gives
     * words/ap/apple.mp3. The two-letter folder is passed to ensureDir first.
     */
    public static String wordAudioFilePath(String word) {
        try {
            String key = FileUtil.normalizeWord(word);
            String folder = key.length() > 2 ? key.substring(0, 2) : key;
            String dir = FileUtil.getWordsDir() + folder;
            Navigator.ensureDir(dir);
            return dir + "/" + key + ".mp3";
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns a path relative to the words folder, using the same folder rule as the audio paths,
     * so "apple" gives "ap/apple.word".
     */
    public static String wordDefinitionPath(String word) {
        try {
            String key = FileUtil.normalizeWord(word);
            String folder = key.length() > 2 ? key.substring(0, 2) : key;
            return folder + "/" + key + ".word";
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the same folder as wordAudioFilePath but names the file with wordKey, so "apple" with
     * speech 2 gives words/ap/apple_2.mp3.
     */
    public static String wordAudioKeyPath(String word, int speech) {
        try {
            String key = FileUtil.normalizeWord(word);
            String folder = key.length() > 2 ? key.substring(0, 2) : key;
            String dir = FileUtil.getWordsDir() + folder;
            Navigator.ensureDir(dir);
            return dir + "/" + FileUtil.wordKey(word, speech) + ".mp3";
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * When the file is missing, only the plain name under fallbackDir is tried. A null path makes
     * new File throw, and the catch then returns false.
     */
    public static boolean wordAudioExists(String word) {
        try {
            String path = FileUtil.wordAudioFilePath(word);
            File audio = new File(path);
            if (audio.exists()) {
                return true;
            } else {
                return FileUtil.migrateLegacyFileIfNewer(path);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean audioExists(String word, int speech) {
        try {
            String path = FileUtil.wordAudioKeyPath(word, speech);
            File audio = new File(path);
            if (audio.exists()) {
                return true;
            } else {
                return FileUtil.migrateLegacyFileIfNewer(path);
            }
        } catch (Exception e) {
        }
        return false;
    }

    // ---- Oral sound cache under storagePath ----
    public static String getOralDir() {
        String dir = ServerConfig.storagePath + "oral/";
        Navigator.ensureDir(dir);
        return dir;
    }

    /**
     * The prefix test is run on the lowercased url, so "ZIP=" also matches, but the original text
     * is what gets hashed. For example, "zip=lesson.mp3" with id 9 encodes "zip=lesson.mp39" and
     * adds ".mp3".
     */
    public static String oralFilePath(String modifiedUrl, long paragraphId) {
        // names starting with "zip=" get the id appended before hashing
        if (modifiedUrl == null) {
            return null;
        }
        String file = null;
        try {
            String ext = modifiedUrl.toLowerCase();
            String extension = modifiedUrl.trim().substring(modifiedUrl.lastIndexOf(".")).toLowerCase();
            String name;
            if (ext.startsWith("zip=")) {
                name = modifiedUrl + paragraphId;
            } else {
                name = modifiedUrl;
            }
            String other = Navigator.encodeText(name);
            file = FileUtil.getOralDir() + other + extension;
        } catch (Exception e) {
        }
        return file;
    }

    /**
     * A missing file is looked up only under fallbackDir by its plain name. Any exception,
     * including a null path, gives false.
     */
    public static boolean oralExists(String modifiedUrl, long paragraphId) {
        if (modifiedUrl == null) {
            return false;
        }
        try {
            String path = FileUtil.oralFilePath(modifiedUrl, paragraphId);
            File f = new File(path);
            if (f.exists()) {
                return true;
            } else {
                return FileUtil.migrateLegacyFileIfNewer(path);
            }
        } catch (Exception e) {
        }
        return false;
    }

    // ---- Recorded sound under storagePath ----
    public static String getRecordDir() {
        String dir = ServerConfig.storagePath + "record/";
        Navigator.ensureDir(dir);
        return dir;
    }

    public static String recordTempFile() {
        // One fixed name in the record folder, so only one temporary recording file exists at a
        // time.
        return FileUtil.getRecordDir() + "record_tmp.3gp";
    }

    public static void deleteRecordTemp() {
        try {
            File f = new File(FileUtil.recordTempFile());
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every branch appends ".jet", so the result is bookFileBase + ".jet" for any type.
     */
    public static String jetNameForType(long bookId, int type) {
        String fileName = bookFileBase(bookId);
        try {
            if (type == 0 || type == 2) {
                fileName += ".jet";
            } else if (type == 1) {
                fileName += ".jet";
            } else {
                fileName += ".jet";
            }
        } catch (Exception e) {
        }
        return fileName;
    }

    // Deletes any existing file for the bookmark and returns its path
    public static String removeOldFile(Bookmark2 bookMark) {
        if (bookMark == null) {
            return null;
        }
        String file = fileNameFor(bookMark);
        // The folder follows getTypeDir for the bookmark's type. The full path is returned whether
        // or not a file existed or was deleted.
        String dirPath = FileUtil.getTypeDir(bookMark.getBookId(), bookMark.getType());
        try {
            Navigator.ensureDir(dirPath);
            File existing = new File(dirPath + file);
            if (existing.exists()) {
                existing.delete();
            }
        } catch (Exception e) {
        }
        return dirPath + file;
    }

    public static void renameTmpBack(String filePath) {
        try {
            File tmpFile = new File(filePath);
            // Everything from the last ".tmp" onward is dropped, so "/x/a.mp3.tmp" becomes
            // "/x/a.mp3". A path without ".tmp" throws inside substring and nothing is renamed.
            String toFile = filePath.substring(0, filePath.lastIndexOf(".tmp"));
            // rename tmp file
            if (tmpFile.exists()) {
                tmpFile.renameTo(new File(toFile));
            }
        } catch (Exception e) {
        }
    }

    // ---- Book Directory file system ----
    public static String getBookDir(long bookId) {
        // Unlike the id checks elsewhere, id 0 is accepted here. The folder is the stored dirName
        // when it is non-empty and the id otherwise.
        if (bookId < 0) {
            return null;
        }
        String dirPath = null;
        try {
            Book2 bookInfo = BookStore.getBook(Navigator.appContext, bookId);
            if (bookInfo != null) {
                dirPath = ServerConfig.storagePath + (bookInfo.getDirName().length() > 0 ? bookInfo.getDirName() : "" + bookId) + "/";
            } else {
                dirPath = ServerConfig.storagePath + bookId + "/";
            }
            Navigator.ensureDir(dirPath);
        } catch (Exception e) {
        }
        return dirPath;
    }

    public static String bookFilePath(long bookId, long chapterId) {
        if (bookId < 0 || chapterId < 0) {
            return null;
        }
        String fileName = null;
        try {
            String bookDir = FileUtil.getBookDir(bookId);
            // Uses the type 3 name inside the book folder. For example, book 12, chapter 4 gives
            // <bookDir>u12.4.3.mp3. getBookDir may pick a dirName folder, where getTypeDir would
            // use the id.
            fileName = bookDir + FileUtil.buildFileName(bookId, chapterId, 3);
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * Resolve an existing audio file path for a book/chapter/speech triple.
     * <p>
     * For a non-negative speech index it tries u{speech}.mp3 in the book's folder under the
     * alternate root, then u{speech}.mp3 and u{bookId}.{chapterId}.{type}.mp3 in the book's
     * folder under storagePath, migrating from the fallback directory where needed.
     * Otherwise it falls back to findFile().
     *
     * @return path of the existing file, or the result of findFile()
     */
    public static String resolveAudioPath(long bookId, long chapterId, int type, int speech) {
        // A negative speech index skips the book folders entirely.
        if (speech < 0) {
            return FileUtil.findFile(bookId, chapterId, type);
        }
        // An unknown book skips straight to findFile.
        Book2 bi = BookStore.getBook(Navigator.appContext, bookId);
        if (bi != null) {
            if (bi.getDirName().length() > 0) {
                // 1. book folder under the alternate root
                String projectDir = Navigator.replaceAll(ServerConfig.storagePath, "/library.example", "/books.example");
                String dirPath = projectDir + bi.getDirName();
                if (new File(dirPath).exists()) {
                    String p = dirPath + "/u" + speech + ".mp3";
                    if (new File(p).exists()) return p;
                }
            }

            // The folder gets no trailing slash here, so the file names below add their own "/".
            String folder = ServerConfig.storagePath + (bi.getDirName().length() > 0 ? bi.getDirName() : "" + bookId);
            // 2. book folder under storagePath
            File dir = new File(folder);
            if (!dir.exists()) {
                // no folder yet: create it and try migrating the file
                dir.mkdirs();
                String p = folder + "/u" + speech + ".mp3";
                if (FileUtil.migrateLegacyFile(p) && new File(p).exists()) return p;
            } else {
                String p = folder + "/u" + speech + ".mp3";
                if (new File(p).exists()) return p;
                // The extra exists check means the path is returned only when the file is present
                // after migration.
                if (FileUtil.migrateLegacyFile(p) && new File(p).exists()) return p;

                // This name matches what buildFileName gives for type 3 when type is 3.
                String legacyTrack = folder + "/u" + bookId + "." + chapterId + "." + type + ".mp3";
                if (new File(legacyTrack).exists()) return legacyTrack;
                if (FileUtil.migrateLegacyFile(legacyTrack) && new File(legacyTrack).exists()) return legacyTrack;
            }
        }
        // 3. fall back to the type's directory
        return FileUtil.findFile(bookId, chapterId, type);
    }

    /**
     * For example, book 12, chapter 4, track 7 gives <bookDir>t12_4_7.mp3. Only bookId and trackId
     * are checked for negative values.
     */
    public static String trackPath(long bookId, long chapterId, long trackId) {
        if (bookId < 0 || trackId < 0) {
            return null;
        }
        String fileName = null;
        try {
            String bookDir = FileUtil.getBookDir(bookId);
            fileName = bookDir + "t" + bookId + "_" + chapterId + "_" + trackId + ".mp3";
        } catch (Exception e) {
        }
        return fileName;
    }
}
