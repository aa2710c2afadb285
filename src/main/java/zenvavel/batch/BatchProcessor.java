package zenvavel.batch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zenvavel.project.ProjectItem;

/**
 * Turns a batch file into project items.
 * <p>
 * INTERIM: issue 8 (wizard and batch files) reads the batch file; until then processing says so.
 */
class BatchProcessor {

    private final List<String> messages = new ArrayList<>();

    /**
     * @param batchFile the batch file
     * @param numberOutputFiles true to number the output files
     */
    BatchProcessor(File batchFile, boolean numberOutputFiles) {
        messages.add("Batch file: " + batchFile.getPath());
    }

    /**
     * @return the items of the batch file
     * @throws BatchException if the batch cannot be processed
     */
    List<ProjectItem> processBatch() throws BatchException {
        // Interim: issue 8 reads the batch file here.
        throw new BatchException("Batch processing comes with issue 8");
    }

    /** @return what was done, a line each */
    List<String> getMessages() {
        return messages;
    }
}
