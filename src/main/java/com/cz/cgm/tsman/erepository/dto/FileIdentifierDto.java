/*
 * Identifies a file by repository and file id, with its extension and content; ERepositoryService
 * sends it as the body of getFileFromRepository and reads the response into the same type.
 */
package com.cz.cgm.tsman.erepository.dto;

public class FileIdentifierDto {
    private String repository;
    private String fileId;
    private String fileExtension;
    private byte[] fileContent;

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Returns the stored array itself, so changing its bytes changes this object.
     */
    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }
}
