/*
 * Captures the current thread's stack frames through StackWalker and serves them by index or by
 * range. Frames are captured at construction unless lazy is true. Otherwise each getter captures
 * them on first use, when no walker is set yet. Calling fillInStackTrace again replaces the
 * captured frames.
 */
package com.aliyun.rapt.commons.utils.stack;

import com.aliyun.rapt.commons.utils.Assert;

import java.util.Arrays;

public class StackTraceElementProviderJdk implements StackTraceElementProvider
{
    /**
     * Non-null only after a fill, so the getters use it as the sign that elements and depth are
     * set.
     */
    private StackWalker walker;
    private int depth;
    private StackTraceElement[] elements;

    public StackTraceElementProviderJdk()
    {
        fillInStackTrace();
    }

    public StackTraceElementProviderJdk(boolean lazy)
    {
        if (!lazy)
        {
            fillInStackTrace();
        }
    }

    @Override
    public StackTraceElement[] getStackTraceElements(int from, int to)
    {
        if (walker == null)
        {
            fillInStackTrace();
        }
        // Frames past the depth counted at the last fill are never returned; the frames are those
        // kept by the last fill.
        int theDepth = Math.min(to, depth);
        // Example: from 2 and to 10 on a depth of 5 give theDepth 5 and range 3, which returns
        // elements 2 to 4. A from at or above theDepth fails here.
        Assert.isTrue(theDepth > from, "from should not large than stack depth");
        final int range = theDepth - from;
        return Arrays.stream(elements).skip(from).limit(range).toArray(StackTraceElement[]::new);
    }

    @Override
    public StackTraceElement getStackTraceElement(final int depth)
    {
        if (walker == null)
        {
            fillInStackTrace();
        }
        Assert.isTrue(depth >= 0, "the depth should not less than 0");
        Assert.isTrue(depth < this.depth, "the depth should not large than stack depth");
        return elements[depth];
    }

    @Override
    public int getStackTraceDepth()
    {
        if (walker == null)
        {
            fillInStackTrace();
        }
        return depth;
    }

    @Override
    public void fillInStackTrace()
    {
        walker = StackWalker.getInstance();
        // Keeps every frame of the current thread from this call outward; they include
        // fillInStackTrace itself.
        elements = walker.walk(x -> x.map(StackWalker.StackFrame::toStackTraceElement).toArray(StackTraceElement[]::new));
        depth = elements.length;
    }
}
