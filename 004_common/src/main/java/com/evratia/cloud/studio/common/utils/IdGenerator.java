/*
 * Spring component that hands out numeric snowflake ids and prefixed string forms of them. init
 * sets the worker id to 0 after construction, and snowflakeId refuses to run before that. Each
 * call then goes through a per-worker generator from the yitter library, held in a static map.
 * getSnowflakeStringId pads the numeric id with three random digits and swaps each digit for a
 * randomly chosen candidate character, so the same id can give many different strings.
 */
package com.evratia.cloud.studio.common.utils;

import com.github.yitter.contract.IIdGenerator;
import com.github.yitter.contract.IdGeneratorOptions;
import com.github.yitter.idgen.DefaultIdGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdGenerator {

    private static final Logger log = LoggerFactory.getLogger(IdGenerator.class);

    private static final String APP_NAME = "selectdb_enterprise";

    private static final String WORK_ID_KEY_LOCK_PREFIX = "uuidUtil_workId_lock_";

    private static final int WAIT_TIME_FOR_LOCK = 300;

    private static final String WORK_ID_KEY_PREFIX = "uuidUtil_workId_";

    /**
     * 127, the largest value that fits the 7 worker-id bits set in snowflakeId.
     */
    private static final Short MAX_WORK_ID = 0x7F;

    /**
     * One generator is cached per worker id; it is built once, even by concurrent first calls.
     */
    private static final Map<Short, IIdGenerator> MAP = new ConcurrentHashMap<>();

    /**
     * Null until init runs; snowflakeId checks for this.
     */
    private Short workId = null;

    /**
     * 每个数字字符随机转换成其候选字符之一
     */
    private static final Map<Character, String[]> CHARACTER_MAP = new HashMap<>();

    static {
        CHARACTER_MAP.put('0', new String[]{"0", "a", "k", "u"});
        CHARACTER_MAP.put('1', new String[]{"1", "b", "l", "v"});
        CHARACTER_MAP.put('2', new String[]{"2", "c", "m", "w"});
        CHARACTER_MAP.put('3', new String[]{"3", "d", "n", "x"});
        CHARACTER_MAP.put('4', new String[]{"4", "e", "o", "y"});
        CHARACTER_MAP.put('5', new String[]{"5", "f", "p", "z"});

        // Digits 0 to 5 have four candidates and 6 to 9 have three, and no letter appears under
        // two digits, so each character still maps back to one digit.
        CHARACTER_MAP.put('6', new String[]{"6", "g", "q"});
        CHARACTER_MAP.put('7', new String[]{"7", "h", "r"});
        CHARACTER_MAP.put('8', new String[]{"8", "i", "s"});
        CHARACTER_MAP.put('9', new String[]{"9", "j", "t"});
    }

    @PostConstruct
    public void init() {
        noRedisInitWorkId();
    }

    private void noRedisInitWorkId() {
        workId = (short) 0;
    }

    public long snowflakeId() {
        if (workId == null) {
            throw new IllegalStateException("workId has not been initialized");
        }
        return snowflakeId(workId);
    }

    /**
     * 获取唯一的StringId, 将雪花id的每个数字随机映射为字符
     *
     * @return
     */
    public String getSnowflakeStringId(String prefix) {
        long id = snowflakeId();
        StringBuilder builder = new StringBuilder();

        Random random = new Random();

        String idStr = String.valueOf(id);

        //在左边随机增加3个数字
        for (int i = 0; i < 3; i++) {
            // Each pass prepends one digit from 0 to 9, so the string grows by exactly three
            // characters.
            idStr = random.nextInt(10) + idStr;
        }

        for (int i = 0; i < idStr.length(); i++) {
            char c = idStr.charAt(i);
            String[] strings = CHARACTER_MAP.get(c);
            int index = random.nextInt(strings.length);
            builder.append(strings[index]);
        }

        // e.g. prefix "job" gives "job-" followed by the mapped characters.
        return prefix + "-" + builder.toString();
    }

    private long snowflakeId(short workId) {
        // Because the map is static, every IdGenerator instance with the same worker id shares
        // this generator and its sequence state.
        IIdGenerator generator = MAP.computeIfAbsent(workId, id -> {
            IdGeneratorOptions idGeneratorOptions = new IdGeneratorOptions(id);

            // 7 bits for the worker id allow ids 0 to 127; 5 bits hold the sequence within one
            // time step.
            idGeneratorOptions.WorkerIdBitLength = 7;
            idGeneratorOptions.SeqBitLength = 5;

            return new DefaultIdGenerator(idGeneratorOptions);
        });
        return generator.newLong();
    }

}
