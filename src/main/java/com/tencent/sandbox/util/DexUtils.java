/*
 * Appends the classes of an extra dex file to the class loader that loaded DexUtils, using
 * reflection on BaseDexClassLoader internals. hookClassLoader builds a DexClassLoader for the
 * file, reads the dexElements array from both loaders' pathList, joins the two arrays with the
 * host's elements first, and writes the joined array back into the host loader. With the host
 * elements first, a class present in both still resolves to the host's copy. Below
 * ICE_CREAM_SANDWICH the reflection steps are skipped, so hookClassLoader returns without changing
 * anything.
 */
package com.tencent.sandbox.util;

import android.os.Build;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class DexUtils {

   /**
    * Returns null below ICE_CREAM_SANDWICH. Reflection failures, such as a missing field,
    * propagate to hookClassLoader's caller.
    */
   private static Object getDexClassLoaderElements(BaseDexClassLoader cl) throws Exception
    {
        // All this code is equivalent to the following:
        // Object dexElements = cl.pathList.dexElements
        Object dexElements = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(cl);

            Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
            dexElementsField.setAccessible(true);
            dexElements = dexElementsField.get(pathList);
        }

        return dexElements;
    }

    /**
     * Uses the same pathList lookup as the getter, so both always act on the same dexElements
     * field.
     */
    private static void setDexClassLoaderElements(BaseDexClassLoader cl, Object dexElements) throws Exception
    {
        // All this code is equivalent to the following:
        // cl.pathList.dexElements = dexElements;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(cl);

            Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
            dexElementsField.setAccessible(true);
            dexElementsField.set(pathList, dexElements);
        }
    }

    /**
     * Join two arrays without using Arrays class
     */
    private static Object joinArrays(Object array1, Object array2) {
        // Component types must be identical, or an IllegalArgumentException is thrown. For
        // example, lengths 3 and 1 give a new 4-slot array: the first array fills slots 0 to 2 and
        // the second fills slot 3.
        Class<?> array1ComponentType = array1.getClass().getComponentType();
        Class<?> array2ComponentType = array2.getClass().getComponentType();
        if (array1ComponentType != array2ComponentType) {
            throw new IllegalArgumentException();
        }
        int array1Length = Array.getLength(array1);
        int array2Length = Array.getLength(array2);
        final Object array = Array.newInstance(array1ComponentType, array1Length + array2Length);
        int arrayLength = 0;
        for (int i = 0; i < array1Length; i++) {
            Array.set(array, arrayLength, Array.get(array1, i));
            arrayLength++;
        }
        for (int i = 0; i < array2Length; i++) {
            Array.set(array, arrayLength, Array.get(array2, i));
            arrayLength++;
        }
        return array;
    }


    public static void hookClassLoader(String dexPath , String outPutPath) throws Exception {

        // dexPath: 要加载的dex文件路径
        // dexOutputPath  输出
        ClassLoader localClassLoader = DexUtils.class.getClassLoader(); //加载器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //加载该Dex中的类，父加载器是localClassLoader
            // This loader is used only to obtain the dexElements already built for dexPath. Its
            // parent is the host loader.
            DexClassLoader dexClassLoader = new DexClassLoader( dexPath, //源Dex文件路径
                    outPutPath, //dex结果路径
                    null, localClassLoader //使用原有类加载器作为parent
            );
            if (localClassLoader instanceof BaseDexClassLoader) { //把新dex的elements追加到localClassLoader中
                Object dexArrays = joinArrays(getDexClassLoaderElements((BaseDexClassLoader) localClassLoader),
                        getDexClassLoaderElements(dexClassLoader));
                // Replaces the host's array with a new one rather than changing the existing array
                // in place.
                setDexClassLoaderElements((BaseDexClassLoader) localClassLoader, dexArrays);
            }
            else {
                // Thrown for any loader that is not a BaseDexClassLoader. loadDex catches and logs
                // it, then reports the load as failed.
                throw new UnsupportedOperationException("Class loader not supported");
            }
        }
    }
}
