/*
 * Shows BackgroundTask kind 0 as WorkManager hands it in: an in-memory work database, WorkManager's
 * own SystemJobScheduler over Robolectric's JobScheduler, one finished request whose job is still
 * pending and some waiting requests that were never scheduled. It prints the pending jobs, by tag,
 * before and after the task. Run it with
 * mvn -q test -Dtest=RescheduleExample -Dfinished=NAME -Dwaiting=NAME,NAME
 */
package app.audio;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobScheduler;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RescheduleExample {
    @Test
    public void run() {
        String waiting = System.getProperty("waiting", "");
        System.out.println(reschedule(System.getProperty("finished"),
                waiting.isEmpty() ? List.of() : List.of(waiting.split(","))));
    }

    /**
     * Runs the example with the given names and tells the pending jobs before and after the task.
     */
    public static String reschedule(String finished, List<String> waiting) {
        Context context = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder().build();
        WorkDatabase database = WorkDatabase.create(context, Runnable::run, configuration.getClock(), true);
        SystemJobScheduler scheduler = new SystemJobScheduler(context, database, configuration);
        WorkSpec finishedWork = enqueue(database, finished);
        scheduler.schedule(finishedWork);
        database.workSpecDao().setState(WorkInfo.State.SUCCEEDED, finishedWork.id);
        for (String name : waiting) {
            enqueue(database, name);
        }
        List<String> before = pendingTags(context, database);
        new BackgroundTask(List.of(scheduler), WorkSpecKt.generationalId(finishedWork), configuration, database, 0)
                .run();
        List<String> after = pendingTags(context, database);
        database.close();
        return "pending before: " + before + "\npending after: " + after;
    }

    private static WorkSpec enqueue(WorkDatabase database, String name) {
        WorkSpec workSpec = new OneTimeWorkRequest.Builder(IdleWorker.class).addTag(name).build().getWorkSpec();
        database.workSpecDao().insertWorkSpec(workSpec);
        database.workTagDao().insertTags(workSpec.id, Set.of(name));
        return workSpec;
    }

    private static List<String> pendingTags(Context context, WorkDatabase database) {
        List<String> tags = new ArrayList<>();
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            tags.addAll(database.workTagDao().getTagsForWorkSpecId(
                    job.getExtras().getString("EXTRA_WORK_SPEC_ID")));
        }
        tags.sort(null);
        return tags;
    }

    /**
     * The work that the example's requests name; it never runs.
     */
    public static final class IdleWorker extends Worker {
        public IdleWorker(Context context, WorkerParameters parameters) {
            super(context, parameters);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }
}
