/*
 * Four string error codes kept as shared constants, "100" to "103".
 */
package com.pelnevo.bookcollege.offline;

public class StatusCode {
    public static final String ERROR_FILE_EXIST = "100";
    public static final String ERROR_URL = "101";
    public static final String ERROR_NOMEMORY = "102";
    
    public static final String ERROR_DOWNLOAD_INTERRUPT = "103";
}
