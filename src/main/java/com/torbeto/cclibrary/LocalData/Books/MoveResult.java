/*
 * Holds the outcome of a file move: one PROBLEM_ code plus an lpath, with a fixed English message
 * for each code.
 */
package com.torbeto.cclibrary.LocalData.Books;

public class MoveResult {

    /**
     * Plain int codes; PROBLEM_NONE (0) means success and any other listed value names a failure.
     */
    public static final int PROBLEM_NONE = 0;
    public static final int PROBLEM_DEST_EXISTS = 1;
    public static final int PROBLEM_SOURCE_MISSING = 2;
    public static final int PROBLEM_CANNOT_WRITE_DEST_FOLDER = 3;
    public static final int PROBLEM_CANNOT_CREATE_DEST = 4;
    public static final int PROBLEM_CANNOT_OPEN_SOURCE = 5;
    public static final int PROBLEM_CANNOT_WRITE_DEST = 6;
    public static final int PROBLEM_CANNOT_DELETE_SOURCE = 7;

    private int problem;
    /**
     * Stored as passed and returned unchanged by getLpath; nothing checks it.
     */
    private String lpath;

    public MoveResult(int problem, String lpath) {
        this.problem = problem;
        this.lpath   = lpath;
    }

    public int getProblem() {
        return problem;
    }

    /**
     * Maps each code to its message; any value outside 0 to 7 falls through to Unknown.
     */
    public String getProblemUserReadable()
    {
        switch (problem) {
            case PROBLEM_CANNOT_CREATE_DEST: return "Cannot copy file";
            case PROBLEM_CANNOT_DELETE_SOURCE: return "Cannot delete current file";
            case PROBLEM_CANNOT_OPEN_SOURCE: return "Cannot open source file";
            case PROBLEM_CANNOT_WRITE_DEST: return "Cannot write destination file";
            case PROBLEM_CANNOT_WRITE_DEST_FOLDER: return "Cannot create files in destination folder";
            case PROBLEM_DEST_EXISTS: return "File with same name already exists in new folder";
            case PROBLEM_NONE: return "No problem";
            case PROBLEM_SOURCE_MISSING: return "Cannot find file to move";
        }
        return "Unknown";
    }

    public String getLpath() {
        return lpath;
    }

}
