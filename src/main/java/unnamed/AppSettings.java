/*
 * Mutable static values shared by the whole process: two seeds, a time and a count.
 */
package unnamed;

public class AppSettings {
	public static int seedA = 13577;
	public static int seedB = 11000;

	public static long lastTime = 0;
	public static int count = 0;
}
