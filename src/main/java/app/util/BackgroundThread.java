package app.util;

/**
 * 后台线程
 */
public class BackgroundThread extends Thread {
}
