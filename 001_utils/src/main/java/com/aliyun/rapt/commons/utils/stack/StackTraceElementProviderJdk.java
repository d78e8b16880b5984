package com.aliyun.rapt.commons.utils.stack;

import com.aliyun.rapt.commons.utils.Assert;

public class StackTraceElementProviderJdk implements StackTraceElementProvider
{
    private StackWalker walker;
    private int depth;

    public StackTraceElementProviderJdk()
    {
        fillInStackTrace();
    }

    /**
     * With lazy true the first getter call fills the trace instead.
     */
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
        // Frames past the depth counted at the last fill are never returned; the stream is read
        // again here, so the frames come from this call, counted from the walk inside this lambda.
        int theDepth = Math.min(to, depth);
        Assert.isTrue(theDepth > from, "from should not large than stack depth");
        final int range = theDepth - from;
        StackWalker walker = StackWalker.getInstance();
        return walker.walk(stackFrameStream ->
                stackFrameStream.skip(from).map(StackWalker.StackFrame::toStackTraceElement)
                        .limit(range).toArray(StackTraceElement[]::new));
    }

    @Override
    public StackTraceElement getStackTraceElement(final int depth)
    {
        if (walker == null)
        {
            fillInStackTrace();
        }
        Assert.isTrue(depth >= 0, "the depth should not less than 0");
        Assert.isTrue(depth <= this.depth, "the depth should not large than stack depth");
        // skip(depth) with depth equal to the stored count yields an empty Optional, so get()
        // throws NoSuchElementException for that case.
        return walker.walk(x -> x.skip(depth).findFirst()).map(StackWalker.StackFrame::toStackTraceElement).get();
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
        // Counts every frame of the current thread from this call outward; the count includes
        // fillInStackTrace itself.
        depth = walker.walk(x -> (int) x.count());
    }
}
