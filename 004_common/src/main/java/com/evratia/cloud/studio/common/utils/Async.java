/*
 * Builds CompletableFuture pipelines over lists: fromList and asyncFromList turn each element into
 * a future, and zipFutures joins those futures into one future of the result list. asyncFromList
 * runs a plain function per element on the given executor through async, while fromList expects
 * the mapper to return futures itself. The result list follows input order, not completion order.
 */
package com.evratia.cloud.studio.common.utils;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * 异步调用工具类
 */
public class Async {

    /**
     * 等待所有future完成，返回一个包含全部结果列表的future
     *
     */
    public static <T> CompletableFuture<List<T>> zipFutures(List<CompletableFuture<T>> futures) {
        // allOf completes only after every input future does; if any of them fails, it completes
        // exceptionally and so does the future returned below.
        CompletableFuture<Void> allFuture =
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // join cannot block here because every future is already done; an empty input list yields
        // an already completed empty list.
        return allFuture.thenApply(
                v -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()));
    }

    /**
     * 将list转换为future
     *
     */
    public static <I, O> CompletableFuture<List<O>> fromList(
            List<I> list, Function<I, CompletableFuture<O>> mapper) {
        return zipFutures(list.stream().map(mapper).collect(Collectors.toList()));
    }


    /**
     * 将list转换为future，使用多线程并行执行
     *
     */
    public static <I, O> CompletableFuture<List<O>> asyncFromList(
            List<I> list, Executor executor, Function<I, O> mapper) {
        return zipFutures(
                list.stream()
                        .map(e -> async(executor, () -> mapper.apply(e)))
                        .collect(Collectors.toList()));
    }

    /**
     * 将普通函数异步化
     *
     */
    public static <U> CompletableFuture<U> async(Executor executor, Supplier<U> supplier) {
        return CompletableFuture.supplyAsync(supplier, executor);
    }
}
