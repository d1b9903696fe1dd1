/*
 * Maps each pipeline constant to a newly built NodePipeline, choosing which handlers run and in
 * what order. Handlers come from getInstance factories; PathMatchHandler takes a match direction
 * and ReadFileListHandler takes a list mode. NodePipeline stops at the first failing handler, so
 * the order here decides which later steps are skipped on failure. Most top-level pipelines begin
 * with PipeInitHandler, so that step runs before all others. Two cases build sub-pipelines whose
 * constants also serve as ReadFileListHandler modes.
 */
package org.welravio.pipe;

import org.welravio.pipe.impl.CheckExistHandler;
import org.welravio.pipe.impl.CreateDirHandler;
import org.welravio.pipe.impl.CreateFileHandler;
import org.welravio.pipe.impl.DecryptedHandler;
import org.welravio.pipe.impl.DeleteDirHandler;
import org.welravio.pipe.impl.DeleteFileHandler;
import org.welravio.pipe.impl.DeletePlainHandler;
import org.welravio.pipe.impl.EncryptHandler;
import org.welravio.pipe.impl.LocalWriteHandler;
import org.welravio.pipe.impl.PathMatchHandler;
import org.welravio.pipe.impl.PipeInitHandler;
import org.welravio.pipe.impl.ReadFileHandler;
import org.welravio.pipe.impl.ReadFileInfoOnlyHandler;
import org.welravio.pipe.impl.ReadFileListHandler;
import org.welravio.pipe.impl.ReadPlainHandler;
import org.welravio.pipe.impl.ReadPrepareHandler;
import org.welravio.pipe.impl.SignFileHandler;
import org.welravio.pipe.impl.VerifyFileHandler;
import org.welravio.pipe.impl.WriteFileHandler;
import org.welravio.pipe.impl.WriteInfoHandler;
import org.welravio.pipe.impl.WritePlainDirHandler;
import org.welravio.pipe.impl.WritePlainHandler;
import org.welravio.pipe.impl.WritePrepareHandler;

public class NodePipelineFactory {


    // 创建具体的流水线
    public static NodePipeline createPipeLine(PipeConstant pipeConstant) {
        // Each call builds a new pipeline object, so callers never share a handler list. A null
        // constant makes the enum switch throw NullPointerException before any case is reached.
        switch (pipeConstant) {
            // This is the shortest initialised pipeline: PipeInitHandler then CheckExistHandler,
            // and the check never runs if initialisation fails.
            case PIPE_CHECK_DIR_FILE_EXIST: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler checkExistHandler = CheckExistHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(checkExistHandler);
                return nodePipeline;
            }
            // It has the same shape as the existence check, with CreateDirHandler in place of
            // CheckExistHandler.
            case PIPE_CREATE_DIR: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler createDirHandler = CreateDirHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(createDirHandler);
                return nodePipeline;
            }
            // The first four steps match PIPE_WRITE, but this pipeline ends with CreateFileHandler
            // and has no DeletePlainHandler. Encryption and signing must both succeed before the
            // create step is reached.
            case PIPE_CREATE_FILE: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler writePrepareHandler = WritePrepareHandler.getInstance();
                NodeHandler encryptHandler = EncryptHandler.getInstance();
                NodeHandler signFileHandler = SignFileHandler.getInstance();
                NodeHandler createFileHandler = CreateFileHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(writePrepareHandler).addHandler(encryptHandler)
                        .addHandler(signFileHandler).addHandler(createFileHandler);
                return nodePipeline;
            }
            // Order matters here: DeletePlainHandler is last, so it runs only after
            // WriteFileHandler and every earlier step have succeeded. A signing failure, for
            // example, returns before the write and never reaches the delete step.
            case PIPE_WRITE: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler writePrepareHandler = WritePrepareHandler.getInstance();
                NodeHandler encryptHandler = EncryptHandler.getInstance();
                NodeHandler signFileHandler = SignFileHandler.getInstance();
                NodeHandler writeFileHandler = WriteFileHandler.getInstance();
                NodeHandler deletePlainHandler = DeletePlainHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(writePrepareHandler).addHandler(encryptHandler)
                        .addHandler(signFileHandler).addHandler(writeFileHandler).addHandler(deletePlainHandler);
                return nodePipeline;
            }
            // This is the only top-level pipeline with a single handler and no PipeInitHandler, so
            // WritePlainHandler receives the PipeData exactly as the caller built it.
            case PIPE_WRITE_PLAIN: {
                NodeHandler writePlainHandler = WritePlainHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler( writePlainHandler);
                return nodePipeline;
            }
            case PIPE_WRITE_PLAIN_DIR: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler writePlainDirHandler = WritePlainDirHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler( writePlainDirHandler);
                return nodePipeline;
            }

            // Only two steps run here. The prepare, sign and info steps are built separately as
            // PIPE_WRITE_LOCAL_DIR_SUB, which has no PipeInitHandler and no EncryptHandler.
            case PIPE_WRITE_LOCAL_DIR: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler encryptedLocalHandler = LocalWriteHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(encryptedLocalHandler);
                return nodePipeline;
            }

            // Unlike PIPE_WRITE, this chain signs without encrypting and ends in WriteInfoHandler,
            // so a node run through it gets no EncryptHandler step.
            case PIPE_WRITE_LOCAL_DIR_SUB: {
                NodeHandler writePrepareHandler = WritePrepareHandler.getInstance();
                NodeHandler signFileHandler = SignFileHandler.getInstance();
                NodeHandler writeInfoHandler = WriteInfoHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler( writePrepareHandler).addHandler(signFileHandler).addHandler(writeInfoHandler);
                return nodePipeline;
            }
            // readPlainHandler is fetched first, yet the addHandler order puts PipeInitHandler
            // ahead of it, and only that order decides execution.
            case PIPE_READ_PLAIN: {
                NodeHandler readPlainHandler = ReadPlainHandler.getInstance();
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(readPlainHandler);
                return nodePipeline;
            }
            // The read order is prepare, map the plain path to its encrypted counterpart, read,
            // decrypt, then verify. Verification therefore runs only on data whose decrypt step
            // returned success.
            case PIPE_READ: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler readPrepareHandler = ReadPrepareHandler.getInstance();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.PLAIN_TO_ENCRYPTED);
                NodeHandler readFileHandler = ReadFileHandler.getInstance();
                NodeHandler decryptedHandler = DecryptedHandler.getInstance();
                NodeHandler verifyFileHandler = VerifyFileHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(readPrepareHandler).addHandler(pathMatchHandler)
                        .addHandler(readFileHandler).addHandler(decryptedHandler).addHandler(verifyFileHandler);
                return nodePipeline;
            }
            // Unlike PIPE_DELETE, there is no ReadPrepareHandler here. The path is matched and the
            // list read in name-only mode first, so a matching or listing failure stops before
            // DeleteDirHandler.
            case PIPE_DELETE_DIR: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.PLAIN_TO_ENCRYPTED);
                NodeHandler readFileListHandler = ReadFileListHandler.getInstance(PipeConstant.READ_LIST_JUST_NAME);
                NodeHandler deleteDirHandler = DeleteDirHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(pathMatchHandler)
                        .addHandler(readFileListHandler).addHandler(deleteDirHandler);
                return nodePipeline;
            }
            // Deleting a single file reuses the first three PIPE_READ steps and puts
            // DeleteFileHandler in place of reading, decryption and verification.
            case PIPE_DELETE: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler readPrepareHandler = ReadPrepareHandler.getInstance();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.PLAIN_TO_ENCRYPTED);
                NodeHandler deleteFileHandler = DeleteFileHandler.getInstance();
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(readPrepareHandler).addHandler(pathMatchHandler)
                        .addHandler(deleteFileHandler);
                return nodePipeline;
            }
            // This pipeline is identical to PIPE_DELETE_DIR without the final DeleteDirHandler
            // step.
            case PIPE_READ_FILE_LIST: { // 去掉读取内容但保留文件目录结构流水线
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.PLAIN_TO_ENCRYPTED);
                NodeHandler readFileListHandler = ReadFileListHandler.getInstance(PipeConstant.READ_LIST_JUST_NAME);
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(pathMatchHandler)
                        .addHandler(readFileListHandler);
                return nodePipeline;
            }
            // It differs from PIPE_READ_FILE_LIST only by passing READ_LIST_ALL_ instead of
            // READ_LIST_JUST_NAME to ReadFileListHandler; those two constants are also the
            // sub-pipeline cases below.
            case PIPE_EXPORT_FILE_LIST: {
                NodeHandler pipeInitHandler = PipeInitHandler.getInstance();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.PLAIN_TO_ENCRYPTED);
                NodeHandler readFileListHandler = ReadFileListHandler.getInstance(PipeConstant.READ_LIST_ALL_);
                NodePipeline nodePipeline = new NodePipeline();
                nodePipeline.addHandler(pipeInitHandler).addHandler(pathMatchHandler)
                        .addHandler(readFileListHandler);
                return nodePipeline;
            }
            // 子流水线，不在单独调用
            case READ_LIST_JUST_NAME: { // 去掉读取内容但保留文件目录结构流水线
                // Sub-pipelines skip PipeInitHandler and match in the ENCRYPTED_TO_PLAIN
                // direction, with PathMatchHandler before ReadPrepareHandler, the reverse of
                // PIPE_READ. This one ends with ReadFileInfoOnlyHandler instead of ReadFileHandler
                // and the decrypt and verify steps.
                NodePipeline nodePipeline = new NodePipeline();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.ENCRYPTED_TO_PLAIN);
                NodeHandler readPrepareHandler = ReadPrepareHandler.getInstance();
                NodeHandler readFileInfoOnlyHandler = ReadFileInfoOnlyHandler.getInstance();
                nodePipeline.addHandler(pathMatchHandler).addHandler(readPrepareHandler).addHandler(readFileInfoOnlyHandler);
                return nodePipeline;
            }
            // It ends with the same read, decrypt and verify steps as PIPE_READ, preceded by the
            // reversed match-then-prepare order used in READ_LIST_JUST_NAME.
            case READ_LIST_ALL_: {
                NodePipeline nodePipeline = new NodePipeline();
                NodeHandler pathMatchHandler = PathMatchHandler.getInstance(PipeConstant.ENCRYPTED_TO_PLAIN);
                NodeHandler readPrepareHandler = ReadPrepareHandler.getInstance();
                NodeHandler readFileHandler = ReadFileHandler.getInstance();
                NodeHandler decryptedHandler = DecryptedHandler.getInstance();
                NodeHandler verifyFileHandler = VerifyFileHandler.getInstance();
                nodePipeline.addHandler(pathMatchHandler).addHandler(readPrepareHandler).
                        addHandler(readFileHandler).addHandler(decryptedHandler).
                        addHandler(verifyFileHandler);
                return nodePipeline;
            }
            // Constants used only as handler arguments, such as PLAIN_TO_ENCRYPTED or
            // ENCRYPTED_TO_PLAIN, land here and raise IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Unknown step: " + pipeConstant);
        }
    }

}
