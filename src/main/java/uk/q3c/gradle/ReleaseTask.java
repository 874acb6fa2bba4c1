/*
 * Each run of the release action builds a fresh ReleaseTaskDelegate with new git handlers, stores
 * it on the task, then executes it.
 */
package uk.q3c.gradle;

import org.gradle.api.tasks.TaskAction;

import uk.q3c.git.GitHandler;

public class ReleaseTask extends DelegatedTask<ReleaseTaskDelegate> {

    public ReleaseTask() {
        super();
    }

    @TaskAction
    public void release() {
        ReleaseTaskDelegate delegate = new ReleaseTaskDelegate(new VerificationTaskDelegate(new GitHandler()), new GitHandler());
        setDelegate(delegate);
        delegate.execute();
    }
}
