package ru.zaltevio.mydss.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Scheduled at start with "any network". There is no background work to do, so the job ends at
 * once.
 */
public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
