package org.welravio.pipe;

/**
 * Keys used to pick a pipeline; PIPE_DELETE is what DeleteDirHandler passes to
 * NodePipelineFactory.createPipeLine for each file it removes.
 */
public enum PipeConstant {
    // 明文转密文
    PLAIN_TO_ENCRYPTED,
    // 密文转明文
    ENCRYPTED_TO_PLAIN,
    // check exist or not
    PIPE_CHECK_DIR_FILE_EXIST,
    // path
    PIPE_CREATE_DIR,
    // write file
    PIPE_CREATE_FILE,
    // del dir
    PIPE_DELETE_DIR,
    // del
    PIPE_DELETE,

    PIPE_WRITE_PLAIN_DIR,
    PIPE_WRITE_LOCAL_DIR,
    PIPE_WRITE_LOCAL_DIR_SUB,
    // write
    PIPE_WRITE_PLAIN,
    PIPE_WRITE,
    // read
    PIPE_READ_PLAIN,
    PIPE_READ,
    PIPE_READ_FILE_LIST,
    PIPE_EXPORT_FILE_LIST,

    PIPE_REVIEW,

    READ_LIST_JUST_NAME,
    READ_LIST_ALL_


}
