/*
 * Reports the running OS, CPU, word size and, on Linux, a vendor read from /etc/os-release, and
 * suggests a library file name from them. detectEnv builds a fresh EnvInfo on each call, and
 * printEnv prints it next to JNA's own Platform view. isGuoChanOS works apart from these: it asks
 * JNA for Linux on aarch64 and does not read os-release.
 */
package org.welravio.base;

import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * @description: 根据客户环境加载对应的so/dll文件
 */
public class SystemEnvUtil {
    /**
     * Plain result holder filled by detectEnv; every field is set before that method returns.
     */
    public static class EnvInfo {
        public String osName;     // windows, linux, macos
        public String arch;       // x86_64, x86, aarch64, arm
        public String osArchRaw;  // 原始 os.arch
        public int bits;          // 32 / 64
        public String vendor;     // 麒麟系统/国产系统区分
        public String libName;    // 推荐的本地库命名建议
    }

    public static EnvInfo detectEnv() {
        EnvInfo info = new EnvInfo();

        // OS 判断
        String osName = System.getProperty("os.name").toLowerCase();
        // Matching is by substring of the lower-cased name, e.g. "Windows 10" gives windows; an
        // unknown OS keeps its lower-cased name.
        if (osName.contains("win")) {
            info.osName = "windows";
        } else if (osName.contains("linux")) {
            info.osName = "linux";
        } else if (osName.contains("mac")) {
            info.osName = "macos";
        } else {
            info.osName = osName;
        }

        // CPU Arch 判断
        String arch = System.getProperty("os.arch").toLowerCase();
        info.osArchRaw = arch;
        // aarch64 is tested first because it also contains 64 and would otherwise become x86_64;
        // for example, amd64 gives x86_64 and i386 gives x86.
        if (arch.contains("aarch64")) {
            info.arch = "aarch64";
        } else if (arch.contains("arm")) {
            info.arch = "arm";
        } else if (arch.contains("64")) {
            info.arch = "x86_64";
        } else {
            info.arch = "x86";
        }

        // 32/64 位
        String model = System.getProperty("sun.arch.data.model");
        // Any value other than 64, including a missing property, counts as 32.
        info.bits = "64".equals(model) ? 64 : 32;

        // 国产系统判断
        String osVersion = System.getProperty("os.version", "").toLowerCase();
        // Linux 系统区分麒麟、飞腾；Windows 系统无法直接区分厂商
        String kernelVersion = System.getProperty("os.release", "").toLowerCase();
        // 更准确的方式是读取 /etc/os-release 文件（非跨平台，仅 Linux）
        String vendorInfo = System.getProperty("java.vendor", "").toLowerCase();
        if (osName.contains("linux")) {
            try {
                Path releaseFile = Paths.get("/etc/os-release");
                if (Files.exists(releaseFile)) {
                    // The whole file is lower-cased and searched for vendor keywords in a fixed
                    // order, where the first match wins; a read error just leaves vendor unset.
                    String content = new String(Files.readAllBytes(releaseFile));
                    if (content.toLowerCase().contains("kylin")) {
                        info.vendor = "麒麟";
                    } else if (content.toLowerCase().contains("phytium")) {
                        info.vendor = "飞腾";
                    } else if (content.toLowerCase().contains("loongson")) {
                        info.vendor = "龙芯";
                    }
                }
            } catch (Exception e) {
                // 忽略异常
            }
        }
        // Non-Linux systems, and Linux without a known keyword, get the generic label.
        if (info.vendor == null) {
            info.vendor = "其他";
        }

        // 推荐的 libName 拼接
        StringBuilder libName = new StringBuilder();
        // The name joins OS, arch and bits, e.g. libMyLib_windows_x86_64_64 on 64-bit Windows; a
        // known vendor adds an underscore and its label.
        libName.append("libMyLib_")
                .append(info.osName).append("_")
                .append(info.arch).append("_")
                .append(info.bits);
        if (!"其他".equals(info.vendor)) {
            libName.append("_").append(info.vendor);
        }
        info.libName = libName.toString();

        return info;
    }

    public static void printEnv() {
        EnvInfo env = detectEnv();
        System.out.println("OS: " + env.osName);
        System.out.println("Arch: " + env.arch + " (raw=" + env.osArchRaw + ")");
        System.out.println("Bits: " + env.bits);
        System.out.println("Vendor: " + env.vendor);
        System.out.println("Load DLL/SO: " + env.libName);

        System.out.println("=======Platform info =========");
        System.out.println("OS: " + Platform.getOSType());
        System.out.println("Arch: " + Platform.ARCH);
        System.out.println("isLinux: " + Platform.isLinux());
        System.out.println("isARM: " + Platform.isARM());
        System.out.println("is64Bit: " + Platform.is64Bit());
    }


    /**
     * 判断是否为国产系统（Linux aarch64 平台）
     *
     * @return true 表示是 Linux aarch64，false 表示不是
     */
    public static boolean isGuoChanOS() {
        // 检查操作系统是否为 Linux 且架构为 aarch64
        return Platform.isLinux() && Platform.ARCH.equals("aarch64");
    }

    /**
     * Prints the environment report when the class is run directly.
     */
    public static void main(String[] args) {
        SystemEnvUtil.printEnv();
    }


}
