/* 替身（stand-in）：代替厂商基础库 com.ai.ipu.basic 的同名类，只含本项目调用的成员。 */
package com.ai.ipu.basic.file.jar;

import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 遍历jar包的文件条目，对所在目录与文件都过滤通过的条目调用fileDo
 */
public class JarRecursion {
    private IJarOperation jarOperation;

    public JarRecursion(IJarOperation jarOperation) {
        this.jarOperation = jarOperation;
    }

    public void recursion(JarFile jarFile) throws Exception {
        for (JarEntry entry : Collections.list(jarFile.entries())) {
            String name = entry.getName();
            if (!entry.isDirectory() && jarOperation.dirFliter(name.substring(0, name.lastIndexOf('/') + 1))
                    && jarOperation.fileFliter(name)) {
                jarOperation.fileDo(name);
            }
        }
    }
}
