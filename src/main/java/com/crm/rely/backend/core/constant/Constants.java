package com.crm.rely.backend.core.constant;

/**
 * Statuses of the instructions sent to the MT manager. Pending (2) and processing (3) are the
 * unfinished ones.
 */
public class Constants {

    public static final Integer MANAGER_COMPLETED_STATUS = 1;

    public static final Integer MANAGER_PENDING_STATUS = 2;

    public static final Integer MANAGER_PROCESSING_STATUS = 3;

    public static final Integer MANAGER_FAIL_STATUS = 4;

    public static final Integer APPLY_REAL_STATUS = 5;
}
