/* 替身（stand-in）：代替厂商基础库 com.ai.ipu.basic 的同名类，只含本项目调用的成员。 */
package com.ai.ipu.basic.file;

import java.io.File;

/**
 * 目录遍历的回调
 */
public interface IFileOperation {

    void fileDo(File file) throws Exception;

    boolean fileFliter(File dir, String name);
}
