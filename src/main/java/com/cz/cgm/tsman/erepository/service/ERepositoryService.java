/*
 * Wraps four eRepository calls over one RestTemplate: a paged metadata listing, fetching a file,
 * updating metadata, and replacing a file together with its metadata. The base URL is read once,
 * when the service is built, and errors the server reports reach the caller as RestTemplate
 * exceptions.
 */
package com.cz.cgm.tsman.erepository.service;

import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * REST client of the eRepository; the given headers go with every call.
 */
public class ERepositoryService {
    private final RestTemplate restTemplate = new RestTemplate();
    private final String url = Configuration.getERepositoryUrl();

    public ResponseEntity<List<FileMetadataDto>> getListFileMetadataPaged(MetadataFilterDto filter, HttpHeaders headers, int pageSize, int pageIndex) {
        // pageSize and pageIndex fill the {pageSize} and {pageIndex} placeholders in that order;
        // the filter goes as the POST body.
        return restTemplate.exchange(url + "/metadata/list?pageSize={pageSize}&pageIndex={pageIndex}", HttpMethod.POST,
                new HttpEntity<>(filter, headers), new ParameterizedTypeReference<List<FileMetadataDto>>() {}, pageSize, pageIndex);
    }

    public ResponseEntity<FileIdentifierDto> getFileFromRepository(FileIdentifierDto fileIdentifier, HttpHeaders headers) {
        return restTemplate.exchange(url + "/file", HttpMethod.POST, new HttpEntity<>(fileIdentifier, headers), FileIdentifierDto.class);
    }

    public void updateFileMetadata(FileMetadataDto fileMetadata, HttpHeaders headers) {
        // PUT returns no body, so success shows only as the absence of an exception.
        restTemplate.put(url + "/metadata", new HttpEntity<>(fileMetadata, headers));
    }

    /** Replaces the file's content with the given file, and its metadata. */
    public void UpdateFileInRepository(Path file, FileMetadataDto fileMetadata, HttpHeaders headers) throws IOException {
        // The whole file is read into memory and sent, together with the metadata, as one map
        // body.
        restTemplate.put(url + "/file", new HttpEntity<>(Map.of("metadata", fileMetadata, "fileContent", Files.readAllBytes(file)), headers));
    }
}
