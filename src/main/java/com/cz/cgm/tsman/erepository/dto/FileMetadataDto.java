/*
 * Metadata of one eRepository file, returned by the paged listing and sent by updateFileMetadata
 * and UpdateFileInRepository: its signature state and expiration.
 */
package com.cz.cgm.tsman.erepository.dto;

import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

public class FileMetadataDto {
    private String repository;
    private String fileId;
    private FileSignatureState signatureState;
    /**
     * Shape STRING makes Jackson write and read the date as text rather than as a numeric array.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime signatureExpiration;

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

    public FileSignatureState getSignatureState() {
        return signatureState;
    }

    public void setSignatureState(FileSignatureState signatureState) {
        this.signatureState = signatureState;
    }

    public LocalDateTime getSignatureExpiration() {
        return signatureExpiration;
    }

    public void setSignatureExpiration(LocalDateTime signatureExpiration) {
        this.signatureExpiration = signatureExpiration;
    }
}
