/*
 * Body of the paged metadata listing in ERepositoryService, sent as JSON with the request.
 */
package com.cz.cgm.tsman.erepository.dto;

import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

/**
 * Selects files of a repository in a signature state whose expiration lies in [from, to).
 */
public class MetadataFilterDto {
    private String repository;
    /**
     * A single state to include, written by its enum constant name.
     */
    private FileSignatureState signatureStateInclude;
    /**
     * Both bounds are written as text, in the same form as the expiration in FileMetadataDto.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime signatureExpirationFrom;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime signatureExpirationTo;

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public FileSignatureState getSignatureStateInclude() {
        return signatureStateInclude;
    }

    public void setSignatureStateInclude(FileSignatureState signatureStateInclude) {
        this.signatureStateInclude = signatureStateInclude;
    }

    public LocalDateTime getSignatureExpirationFrom() {
        return signatureExpirationFrom;
    }

    public void setSignatureExpirationFrom(LocalDateTime signatureExpirationFrom) {
        this.signatureExpirationFrom = signatureExpirationFrom;
    }

    public LocalDateTime getSignatureExpirationTo() {
        return signatureExpirationTo;
    }

    public void setSignatureExpirationTo(LocalDateTime signatureExpirationTo) {
        this.signatureExpirationTo = signatureExpirationTo;
    }
}
