/*
 * Holds fixed library names and bundled resource paths for each vendor and platform, so loaders
 * compare against one set of constants.
 */
package org.welravio.base;

/**
 * 定义最常用加载的路径，方便后期维护
 */
public class LoadCliPath {

    public static final String YDX_SKF_LINUX = "SKFInterface";
    public static final String YDX_HAFS_LINUX = "HAFsApi";
    public static final String YDX_SKF_WINDOW = "/META-INF/ydx/skf/WTSKFInterface.dll";
    public static final String YDX_HAFS_WINDOW = "META-INF/ydx/hafs/JNIHAFsApi.dll";

    public static final String YDX_SKF_ANDROID = "SKFApi";
    /**
     * A class name, not a library: loadHafs instantiates it by reflection.
     */
    public static final String YDX_HAFS_ANDROID = "org.welravio.hafs.YdxAndroidHAFSInterfaceImpl";


    public static final String LONGMAI_SKF_WINDOW = "/META-INF/native/win/mtoken_gm3000.dll";


}
