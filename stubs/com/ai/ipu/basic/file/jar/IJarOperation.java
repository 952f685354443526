/* 替身（stand-in）：代替厂商基础库 com.ai.ipu.basic 的同名类，只含本项目调用的成员。 */
package com.ai.ipu.basic.file.jar;

/**
 * jar包遍历的回调
 */
public interface IJarOperation {

    void fileDo(String entry) throws Exception;

    boolean fileFliter(String entry);

    boolean dirFliter(String dir);
}
