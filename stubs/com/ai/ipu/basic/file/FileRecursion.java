/* 替身（stand-in）：代替厂商基础库 com.ai.ipu.basic 的同名类，只含本项目调用的成员。 */
package com.ai.ipu.basic.file;

import java.io.File;

/**
 * 递归遍历目录及其子目录，对过滤通过的文件调用fileDo；目录不存在时什么也不做
 */
public class FileRecursion {
    private IFileOperation fileOperation;

    public FileRecursion(IFileOperation fileOperation) {
        this.fileOperation = fileOperation;
    }

    public void recursion(String path) throws Exception {
        File[] files = new File(path).listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                recursion(file.getPath());
            } else if (fileOperation.fileFliter(file.getParentFile(), file.getName())) {
                fileOperation.fileDo(file);
            }
        }
    }
}
