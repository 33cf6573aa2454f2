/*
 * Measures and clears the app's cache in three places: the internal cache directory, the external
 * cache directory when external storage is mounted, and a "bitmap" folder at the external storage
 * root. clearCache deletes both cache directories recursively, themselves included, but only the
 * direct children of the bitmap folder. getTotalCacheSize sums all three with getFolderSize and
 * formats the total with formatSize.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Description:缓存工具 <br/>
 */
public class CacheUtils {

	public CacheUtils() {
		super();
	}

	// 清除缓存
	public static void clearCache(Context context) {
		File cacheFile=context.getCacheDir();
		deleteRecursive(cacheFile);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File externalCacheDir=context.getExternalCacheDir();
			deleteRecursive(externalCacheDir);
		}
		String bitmapStr=Environment.getExternalStorageDirectory() + "/bitmap";
		File bitmapFile=new File(bitmapStr);
		if(bitmapFile.exists()){
			deleteChildFiles(bitmapFile);
		}
	}

	// 递归方式 删除文件
	private static boolean deleteRecursive(File fileOrDirectory) {
		// 若文件存在且为文件夹，再进行递归
		if (fileOrDirectory!=null && fileOrDirectory.isDirectory()) {
			// Children go first because File.delete fails on a non-empty directory; the first
			// child that cannot be removed stops the walk and returns false, leaving the rest.
			String[] children = fileOrDirectory.list();
			for (int i = 0; i <children.length; i++) {
				boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
				if (!success) {
					return false;
				}
			}

		}
		// Reached for plain files and for directories whose children are already gone.
		return fileOrDirectory.delete();
	}
	/**
	 * A subdirectory that still holds files stays, since File.delete removes only empty
	 * directories.
	 */
	private static void deleteChildFiles(File file){
		if(file!=null && file.exists() && file.isDirectory()){
			File[] childFiles=file.listFiles() ;
			for (File childFile:childFiles) {
				childFile.delete();
			}
		}
	}

	// 获取文件大小
	/**
	 *
	 * @param dir  文件目录
	 * @return 文件大小
	 */
	public static long getFolderSize(File dir) {
		// Sums file lengths in bytes recursively; if listFiles returns null the exception is
		// caught and the sum so far is returned, 0 at top level.
		long size = 0;
		try {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				// 如果(files[i].isDirectory())下面有文件存在，就进行递归，即把下面的文件夹的大小加载到size变量中
				if (files[i].isDirectory()) {
					size = size + getFolderSize(files[i]);
				} else {
					size = size + files[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;// 返回文件夹大小
	}

	/**
	 * 格式化大小
	 *
	 * @param size
	 *            文件/文件夹大小
	 * @return String
	 */
	public static String formatSize(double size) {
		// Uses the first unit where the value stays under 1024 of it and rounds half up to two
		// decimals: 1536 bytes give "1.50K", 5242880 give "5.00M", and 512 gives "0.50K".
		double kiloByte = size / 1024;
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "K";
		}

		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "M";
		}

		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
					.toPlainString() + "G";
		}
		return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "T";
	}

	//获取缓存大小
	public static String getTotalCacheSize(Context context) {
		long cacheSize=getFolderSize(context.getCacheDir());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			cacheSize+=getFolderSize(context.getExternalCacheDir());
		}
		String bitmapStr=Environment.getExternalStorageDirectory()+"/bitmap";
		File bitmapFile=new File(bitmapStr);
		if(bitmapFile.exists()){
			cacheSize+=getFolderSize(bitmapFile);
		}
		return formatSize(cacheSize);
	}
}
