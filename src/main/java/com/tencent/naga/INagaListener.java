package com.tencent.naga;

import com.tencent.naga.bean.NagaFile;

import java.util.List;

import org.json.JSONException;

public interface INagaListener {
    /**
     * Codes 0 to 3. Callbacks take error types as plain ints from getType, so keep these numbers
     * fixed.
     */
    enum ErrorType {
        SDK_ERROR(0),
        HTTP_ERROR(1),
        SERVER_ERROR(2),
        DOWNLOAD_ERROR(3);

        private int type;

        ErrorType(int type){
            this.type = type;
        }

        public int getType(){
            return type;
        }
    }

    /**
     * Codes 101 to 106, which do not overlap the ErrorType codes 0 to 3.
     */
    enum SdkError {
        CHECKING(101),
        NETWORK_UNAVAILABLE(102),
        PREPARE_CHECK_VERSION_JSONEXCEPTION(103),
        CHECK_VERSION_IOEXCEPTION(104),
        CHECK_VERSION_JSONEXCEPTION(105),
        PARSE_CHECKNEWFILES_RSP_JSONEXCEPTION(106);


        private int type;

        SdkError(int type){
            this.type = type;
        }

        public int getType(){
            return type;
        }
    }

    /**
     * onUpdateSuccess takes updateType as an int, so CHANGE arrives as 1 and OFFLINE as 2.
     */
    enum UpdateType {
        CHANGE(1),
        OFFLINE(2);

        private int type;

        UpdateType(int type){
            this.type = type;
        }

        public int getType(){
            return type;
        }
    }

    /**
     * 某个文件开始下载
     * @param tagId
     * @param nagaFile
     */
    void onDownloadStart(String tagId, NagaFile nagaFile);

    /**
     * 某个文件下载失败
     * @param tagId
     * @param nagaFile
     * @param errorCode
     * @param errorMessage
     */
    void onDownloadError(String tagId, NagaFile nagaFile, int errorCode, String errorMessage);

    /**
     * @param tagId
     * @param nagaFile
     * @param current
     * @param total
     */
    void onDownloadProcess(String tagId, NagaFile nagaFile, long current, long total);

    /**
     * 某个文件更新成功（下载成功或离线包）
     * @param tagId
     * @param nagaFile
     * @throws JSONException
     */
    void onDownloadSuccess(String tagId, NagaFile nagaFile) throws JSONException;

    /**
     * 文件TAG更新失败
     * @param tagId
     * @param errorType
     * @param cgiErrorCode
     * @param errorMessage
     */
    void onUpdateError(String tagId, int errorType, int cgiErrorCode, String errorMessage);

    /**
     * TAG更新成功（所有文件都更新成功后）
     * @param updateType
     * @param tagId
     * @param nagaFiles
     */
    void onUpdateSuccess(int updateType, String tagId, List<NagaFile> nagaFiles);
}
