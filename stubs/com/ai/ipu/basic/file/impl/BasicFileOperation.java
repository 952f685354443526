/* 替身（stand-in）：代替厂商基础库 com.ai.ipu.basic 的同名类，只含本项目调用的成员。 */
package com.ai.ipu.basic.file.impl;

import com.ai.ipu.basic.file.IFileOperation;

public abstract class BasicFileOperation implements IFileOperation {
}
