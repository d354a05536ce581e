/*
 * Holds coordinate-system type names as string constants and a public, reassignable five-element
 * float array filled once in the static initializer.
 */
package cn.privitra.batterylease.baidu;

public class Utils {
   public static float[] EARTH_WEIGHT;
   public static final String CoorType_GCJ02 = "gcj02";
   public static final String CoorType_BD09LL = "bd09ll";
   public static final String CoorType_BD09MC = "bd09";

   static {
      EARTH_WEIGHT = new float[]{0.1F, 0.2F, 0.4F, 0.6F, 0.8F};
   }
}
