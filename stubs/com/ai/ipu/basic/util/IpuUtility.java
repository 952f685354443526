/* 替身（stand-in）：代替厂商基础库 com.ai.ipu.basic 的同名类，只含本项目调用的成员。 */
package com.ai.ipu.basic.util;

import java.util.Arrays;

public class IpuUtility {

    /**
     * 按错误码抛出异常，消息中含错误码及全部参数
     */
    public static void errorCode(String code, String[] params) {
        throw new IllegalStateException(code + " " + Arrays.toString(params));
    }
}
