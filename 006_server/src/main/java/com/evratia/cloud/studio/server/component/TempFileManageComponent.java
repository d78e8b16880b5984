/*
 * Periodically deletes regular files in the configured upload directory whose creation time is
 * older than the configured number of days. Spring schedules clearNotUsedResources with a fixed
 * delay of ten minutes, counted from the end of the previous run. That method lists the directory
 * without recursing into subdirectories and filters the files through isFileOlderThan. It then
 * deletes each match on its own, so a failed deletion is logged and the remaining files are still
 * processed.
 */
package com.evratia.cloud.studio.server.component;

import com.evratia.cloud.studio.common.conf.ConfOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TempFileManageComponent {

    private static final Logger log = LoggerFactory.getLogger(TempFileManageComponent.class);

    /**
     * Clean up files after a certain period of time since their creation
     */
    @Scheduled(fixedDelay = 10 * 60 * 1000)
    public void clearNotUsedResources() {

        Path uploadFileDir = Paths.get(ConfOptions.UPLOAD_FILE_DIR.value());
        // The day count is turned into seconds before now. For example, 3 days gives 3 * 86400 =
        // 259200 seconds, and only files created before that instant qualify.
        Instant threshold = Instant.now().minusSeconds(ConfOptions.UPLOAD_FILE_AUTO_DELETED_DAYS.value() * 24 * 60 * 60);

        // A missing directory is not an error here: there is simply nothing to clean.
        if (!Files.exists(uploadFileDir)) {
            return;
        }

        // This stays null if listing fails. The isEmpty check below treats null as empty, so a
        // listing failure ends the run without deleting anything.
        List<Path> deleteFiles = null;
        try (Stream<Path> stream = Files.list(uploadFileDir)) {
            deleteFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(file -> isFileOlderThan(file, threshold))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Failed to list temporary files directory: {}", uploadFileDir, e);
        }

        if (CollectionUtils.isEmpty(deleteFiles)) {
            return;
        }
        log.info("Number of temporary files to be deleted: {}", deleteFiles.size());

        deleteFiles.forEach(file -> {
            try {
                Files.delete(file);
            } catch (Exception ex) {
                log.error("Failed to delete temporary file: {}", file, ex);
            }
        });
    }

    /**
     * Returns true only when the creation time was read and lies strictly before the threshold.
     */
    private boolean isFileOlderThan(Path file, Instant threshold) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            Instant fileTime = attrs.creationTime().toInstant();
            return fileTime.isBefore(threshold);
        } catch (IOException e) {
            // If the attributes cannot be read, the file counts as not old, so it is kept rather
            // than deleted.
            log.error("Fail to read file attributes: " + file, e);
            return false;
        }
    }
}
