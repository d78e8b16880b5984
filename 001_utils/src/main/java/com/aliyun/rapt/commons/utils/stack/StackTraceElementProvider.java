package com.aliyun.rapt.commons.utils.stack;

/**
 * Gives the frames of the current thread's stack.
 */
public interface StackTraceElementProvider
{
    StackTraceElement[] getStackTraceElements(int from, int to);

    StackTraceElement getStackTraceElement(int depth);

    int getStackTraceDepth();

    void fillInStackTrace();
}
