/*
 * Runs on a timer and, for each AIS database that the server core reports, refreshes that AIS's
 * token, reads per-SAP limits from AppConfig, and then analyzes and restamps PDF files in the
 * eParafa repository. Analysis takes files whose signature state is Unknown, saves each one to a
 * temporary file, extracts its last timestamp date and writes the resulting state and date back as
 * metadata. Restamping takes timestamped files whose stored expiration falls in a near window,
 * extends their signatures with the AIS token as credential, re-analyzes the output and uploads it
 * with the new metadata. The AIS cache and AppConfig are shared across runs: before each reload,
 * and again on close, the cache's AIS list is copied into AppConfig. Per-file work is paced by the
 * start instants of the previous analysis and the previous restamp.
 */
package com.cz.cgm.tsman;

import cg.cz.servercore.IServerCore1;

import com.cz.cgm.tsman.common.AppConfig;
import com.cz.cgm.tsman.common.Configuration;
import com.cz.cgm.tsman.common.LogType;
import com.cz.cgm.tsman.common.Utils;
import com.cz.cgm.tsman.core.AisInfoWrapper;
import com.cz.cgm.tsman.erepository.FileSignatureState;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.cz.cgm.tsman.erepository.dto.MetadataFilterDto;
import com.cz.cgm.tsman.erepository.service.ERepositoryService;
import com.cz.cgm.tsman.erepository.timestamp.PdfDocumentExtender;
import com.cz.cgm.tsman.erepository.timestamp.PdfTimestampExtractor;
import com.cz.cgm.tsman.erepository.timestamp.PdfTimestampExtractorResult;
import com.cz.cgm.tsman.erepository.timestamp.TokenTimestampCredential;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * As a TimerTask, each run() call processes every database entry once, and the fields below keep
 * their values from one call to the next.
 */
public class CgmTSManMain extends TimerTask {
    private final Logger logger = LoggerFactory.getLogger(CgmTSManMain.class);
    /**
     * Repository name used in the listing filter of both the analysis pass and the restamping
     * pass.
     */
    private static final String REPOZITORY_EPARAFA = "eParafa";
    /**
     * Handed to Configuration.getRestampingUrl when each extension request is built, and the
     * endpoint actually used is whatever that call returns.
     */
    private static final String RESTAMPING_URL = "https://qts.timestamp.example/tscom/rts";

    private IServerCore1 core;
    private AisInfoCacheFactory aisInfoCacheFactory;
    /**
     * Token cache obtained once from the factory, and its AIS list is copied into AppConfig before
     * every config reload and in close().
     */
    private AisInfoCache aisInfoCache;
    /**
     * Replaced by a new instance in run() once the last load is more than a day old, and the old
     * instance is closed first.
     */
    private AppConfig appConfig;

    /**
     * Start instant of the most recent restamp, which stays null until the first one. Because it
     * is a field, pacing carries across AIS entries and across runs.
     */
    private Instant lastRestamp = null;
    /**
     * Start instant of the most recent analysis, and it is tracked separately from restamping so
     * the two rates do not slow each other.
     */
    private Instant lastAnalysis = null;

    /**
     * Seeds the cache with the AIS list held by the new AppConfig, so cached entries exist before
     * the first run.
     */
    public CgmTSManMain(IServerCore1 core) {
        logger.info(String.format("+CgmTSManMain"));

        this.core = core;
        this.aisInfoCacheFactory = new AisInfoCacheFactory();
        this.aisInfoCache = this.aisInfoCacheFactory.getAisInfoCache();
        this.appConfig = new AppConfig();
        this.aisInfoCache.updateAisInfo(this.appConfig.getAisInfoList());

        logger.info(String.format("-CgmTSManMain"));
    }

    @Override
    public void run() {
        logger.info(String.format("+run"));
        // Failures in the config reload or in readDatabases land in the outer catch. They end the
        // run early and skip the exit log.
        try {
            //Check if it's a time to update appConfig
            if (appConfig.getLastLoad() == null ||
                    Duration.between(appConfig.getLastLoad(), Instant.now()).getSeconds() > 86400) {
                //need an update of appConfig with reload (persist aisInfo list)
                appConfig.setAisInfoList(this.aisInfoCache.getAisInfoList());
                // The cache list has just been copied into the old config, and that copy must
                // happen before close() so the list survives the reload. A missing last load
                // forces a reload, and so does a gap above 86400 seconds (one day). For example, a
                // last load 90000 seconds ago triggers one, while one 3600 seconds ago does not.
                this.appConfig.close();
                // From here on, this instance supplies all per-SAP limits and the focused-days
                // window.
                this.appConfig = new AppConfig();
            }

            // Only the map values are used; each one is parsed by AisInfoWrapper into an AIS type
            // and URL, and the keys are ignored.
            Map<String, String> coreDatabases = core.readDatabases();
            for (Map.Entry<String, String> coreDbItem : coreDatabases.entrySet()) {
                // Isolates each database, so any Exception or Error is logged and the loop
                // continues with the next entry.
                try {
                    AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(coreDbItem.getValue());
                    logger.info(String.format("run->aisInfo|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl()));
                    // Refreshing comes before the lookup so that the entry read next holds the
                    // current token for this type and URL.
                    this.aisInfoCache.refreshToken(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl());
                    AisInfo aisInfo = this.aisInfoCache.getAisInfo(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl());
                    // Stays empty when the cache has no entry, and the limit lookups below then
                    // receive it as it stands.
                    String aisSapId = "";
                    if (aisInfo != null)
                        aisSapId = Utils.deriveSapId(aisInfo.getToken());
                    logger.info(String.format("run->sapId|%s", aisSapId));
                    // Max files per listing and files per hour for analysis. Both must be
                    // positive, so zero or a negative value in either one disables analysis for
                    // this SAP id.
                    int aisAnalMaxRepoFiles = this.appConfig.getAisAnalMaxRepoFiles(aisSapId);
                    int aisAnalNumberPerHour = this.appConfig.getAisAnalNumberPerHour(aisSapId);

                    if (aisAnalMaxRepoFiles > 0 && aisAnalNumberPerHour > 0)
                        doRepoFilesAnalysis(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(),
                                aisAnalMaxRepoFiles, aisAnalNumberPerHour);

                    // Runs once per database entry, whatever the limits or token. It only logs the
                    // result for a local test file.
                    doTestFileAnalysis();   //test analysis of test file

                    // Restamping limits follow the same positive-only rule, and restamping
                    // additionally needs a cache entry whose token passes Utils.tokenIsValid,
                    // because that token is sent as the timestamp credential.
                    int aisRtsMaxRepoFiles = this.appConfig.getAisRtsMaxRepoFiles(aisSapId);
                    int aisRtsNumberPerHour = this.appConfig.getAisRtsNumberPerHour(aisSapId);
                    if (aisInfo != null && Utils.tokenIsValid(aisInfo.getToken())) {
                        logger.info(String.format("run->aisInfo|%s|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(),"Valid token."));
                        if (aisRtsMaxRepoFiles > 0 && aisRtsNumberPerHour > 0)
                            doRepoFilesRestamping(aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(), aisInfo.getToken(),
                                    aisRtsMaxRepoFiles, aisRtsNumberPerHour);
                    } else {
                        logger.info(String.format("run->aisInfo|%s|%s|%s", aisInfoWrapper.getAisType(), aisInfoWrapper.getAisUrl(),"No valid token or 'aisInfo' is null."));
                    }
                } catch (Exception | Error e) {
                    // Per-entry failures, Errors included, are logged at info level rather than
                    // error.
                    logger.info(String.format("run->Exception|%s", e.toString()));
                }
            }
        }
        catch (Exception e) {
            // Only failures outside the per-database loop reach this point.
            logger.error(String.format("run->Exception|%s", e.toString()));
            return;
        }
        logger.info(String.format("-run"));
    }

    /**
     * Delegates to the cache and returns its status unchanged. The change reaches AppConfig only
     * at the next reload or at close().
     */
    public MsgStatus updateAisInfo(AisInfo aisInfo) {
        logger.info(String.format("+updateAisInfo"));
        MsgStatus msgStatus =  this.aisInfoCache.updateAisInfo(aisInfo);
        logger.info(String.format("-updateAisInfo"));
        return msgStatus;
    }

    public void close() {
        logger.info(String.format("+close"));
        // The cache list is copied before appConfig.close() so that it is persisted. The cache
        // itself is closed last.
        this.appConfig.setAisInfoList(this.aisInfoCache.getAisInfoList());
        this.appConfig.close();
        if (this.aisInfoCache != null) this.aisInfoCache.close();
        logger.info(String.format("-close"));
    }

    /**
     * One analysis pass for one AIS. It lists at most maxFilesLimit Unknown files from page 0 and
     * then handles each file as download, temp save, extraction and metadata update. A failure at
     * any step is logged for that file alone, and the loop moves on.
     */
    private void doRepoFilesAnalysis(String aisType, String aisUrl, int maxFilesLimit, int maxNumberPerHour) {
        logger.info(String.format("+doRepoFilesAnalysis|%s|%s|%s|%s", aisType, aisUrl, maxFilesLimit, maxNumberPerHour));
        ERepositoryService eRepositoryService = new ERepositoryService();
        HttpHeaders requestHeader = new HttpHeaders();
        // These two headers identify the AIS to the repository service and go with every call in
        // this method.
        requestHeader.add("X-CGM-AISTYPE", aisType);
        requestHeader.add("X-CGM-AISURL", aisUrl);

        // Starts empty, so a failed listing leaves the list empty and the loop below does nothing.
        List<FileMetadataDto> listFileMetadata = new ArrayList<>();
        try {
            MetadataFilterDto metadataFilterDto = new MetadataFilterDto();
            metadataFilterDto.setRepository(REPOZITORY_EPARAFA);
            metadataFilterDto.setSignatureStateInclude(FileSignatureState.Unknown);
            // Only the first page is requested. Files whose state changes away from Unknown no
            // longer match the filter, so later runs reach the rest, while files left Unknown
            // after an error are listed again.
            listFileMetadata = eRepositoryService.getListFileMetadataPaged(metadataFilterDto, requestHeader, maxFilesLimit ,0).getBody();
        }
        catch (Exception e) {
            logger.info(String.format("doRepoFilesAnalysis->getListFileMetadataPaged->Exception|%s", e.getMessage()));
        }
        // The summary line is written only when there is something to analyze.
        if (listFileMetadata.size() > 0)
            Utils.writeToAppLog(LogType.GENERAL, String.format("Files to analyze|Ais:%s|Count:%s", aisType, listFileMetadata.size()));

        //We have a file meta data, lets generate a file and call for a file signature analyze
        PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
        for (FileMetadataDto item : listFileMetadata) {
            try {
                // Pacing uses the previous analysis start, which may come from an earlier AIS
                // entry or an earlier run. The start is recorded before the work begins, not after
                // it ends.
                Utils.dynamicDelay(maxNumberPerHour, lastAnalysis);
                lastAnalysis = Instant.now();
                LogType appLogType = LogType.ANALYSIS;
                Utils.writeToAppLog(appLogType, String.format("File before|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                                aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                // Null placeholders let the cleanup helper receive a path that was never created.
                FileIdentifierDto fileFromRepo = null;
                Path tempFilePath = null;

                try {
                    logger.info(String.format("doRepoFilesAnalysis->getFileFromRepository|%s",item.getFileId()));
                    FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                    fileIdentifierDto.setRepository(item.getRepository());
                    fileIdentifierDto.setFileId(item.getFileId());
                    fileFromRepo = eRepositoryService.getFileFromRepository(fileIdentifierDto, requestHeader).getBody();
                }
                catch (Exception e) {
                    logger.info(String.format("doRepoFilesAnalysis->Exception|%s", e.getMessage()));
                    // An exception whose message contains either fragment is handled as a missing
                    // file. The file is saved as Unrecognized with no expiration, so it drops out
                    // of the Unknown listing. Any other error leaves the metadata alone, so the
                    // file is retried on a later run.
                    if (e.getMessage().contains("nebyl nalezen") || e.getMessage().contains("nenalezen")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not found)|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                                        aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    }
                    else {
                        Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Id:%s",
                                aisType, item.getFileId()));
                    }
                    continue;
                }

                try {
                    // The temp file goes in the analysis directory, with the file id as prefix and
                    // the extension as suffix. For example, id "A1" with extension "pdf" gives a
                    // name that starts with "A1" and ends with ".pdf".
                    tempFilePath = Files.createTempFile(Configuration.getAnalysisPath(), fileFromRepo.getFileId(), "." + fileFromRepo.getFileExtension());
                    Utils.saveFile(fileFromRepo.getFileContent(), tempFilePath);
                }
                catch (Exception e) {
                    logger.info(String.format("doRepoFilesAnalysis->createTempFile->Exception|%s", e.getMessage()));
                    Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Id:%s",
                            aisType, item.getFileId()));
                    // The path is still null if createTempFile itself failed, and the helper is
                    // called either way.
                    Utils.tryDeleteFileIfExists(tempFilePath);
                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor_Request|Ais:%s|Id:%s", aisType, item.getFileId()));
                    PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(tempFilePath.toString());
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor_Result|Ais:%s|Id:%s|%s", aisType, item.getFileId(), pdfExtractorResult.toString()));

                    // The extractor's state is stored first. Unknown and NotSigned clear the
                    // expiration, while both signed states take the last timestamp date. A signed
                    // state with no date is downgraded to Unrecognized, and any state not listed
                    // here keeps its previous expiration.
                    FileSignatureState new_FileSignatureState = FileSignatureState.fromValue(pdfExtractorResult.getFileSignatureState());
                    item.setSignatureState(new_FileSignatureState);
                    if (new_FileSignatureState == FileSignatureState.Unknown) {
                        item.setSignatureExpiration(null);
                    } else if (new_FileSignatureState == FileSignatureState.NotSigned) {
                        item.setSignatureExpiration(null);
                    } else if (new_FileSignatureState == FileSignatureState.SignedWithoutTimestamp) {
                        Date lastTimestampDate = pdfExtractorResult.getLastTimestampDate();
                        if (lastTimestampDate != null) {
                            // Converted in the system default zone, so a Date at 10:00 UTC becomes
                            // 11:00 on a host whose zone is one hour ahead of UTC.
                            LocalDateTime new_signatureExpiration = LocalDateTime.ofInstant(lastTimestampDate.toInstant(), ZoneId.systemDefault());
                            item.setSignatureExpiration(new_signatureExpiration);
                        } else {
                            item.setSignatureState(FileSignatureState.Unrecognized);
                            item.setSignatureExpiration(null);
                        }
                    } else if (new_FileSignatureState == FileSignatureState.SignedWithTimestamp) {
                        Date lastTimestampDate = pdfExtractorResult.getLastTimestampDate();
                        if (lastTimestampDate != null) {
                            LocalDateTime new_signatureExpiration = LocalDateTime.ofInstant(lastTimestampDate.toInstant(), ZoneId.systemDefault());
                            item.setSignatureExpiration(new_signatureExpiration);
                        } else {
                            item.setSignatureState(FileSignatureState.Unrecognized);
                            item.setSignatureExpiration(null);
                        }
                    }
                    // Only metadata is written, because analysis never changes the file content.
                    eRepositoryService.updateFileMetadata(item, requestHeader);
                    Utils.writeToAppLog(appLogType, String.format("File after|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                            aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                }
                catch (Exception | Error e) {
                    // Errors are caught too, so a failed extraction on one file does not end the
                    // loop.
                    logger.info(String.format("doRepoFilesAnalysis->pdfTimestampExtractor->Exception %s", e.toString()));
                    // A "Not supported document" message marks the file Unrecognized so that it
                    // leaves the Unknown listing. Any other failure keeps it Unknown for a later
                    // retry.
                    if (e.getMessage().contains("Not supported document")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not supported)|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                                aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    }
                    else {
                        Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Id:%s",
                                aisType, item.getFileId()));
                    }
                } finally {
                    //delete temp files
                    Utils.tryDeleteFileIfExists(tempFilePath);
                }
            }
            catch (Exception e) {
                // Catches failures from pacing, from logging and from calls inside the catch
                // blocks above, such as updateFileMetadata in the missing-file branch.
                logger.info(String.format("doRepoFilesAnalysis->Exception %s", e.toString()));
            }
        }

        logger.info(String.format("-doRepoFilesAnalysis"));
    }

    /**
     * One restamping pass for one AIS. For each listed file it downloads the file, extends its
     * signature into a second temp file, analyzes that result and uploads it with the new
     * metadata. Each step's failure is logged and skips only that file.
     */
    private void doRepoFilesRestamping(String aisType, String aisUrl, String token, int maxFilesLimit, int maxNumberPerHour) {
        logger.info(String.format("+doRepoFilesRestamping|%s|%s|%s|%s", aisType, aisUrl, maxFilesLimit, maxNumberPerHour));
        ERepositoryService eRepositoryService = new ERepositoryService();
        HttpHeaders requestHeader = new HttpHeaders();
        requestHeader.add("X-CGM-AISTYPE", aisType);
        requestHeader.add("X-CGM-AISURL", aisUrl);

        List<FileMetadataDto> listFileMetadata = new ArrayList<>();
        try {
            MetadataFilterDto metadataFilterDto = new MetadataFilterDto();
            metadataFilterDto.setRepository(REPOZITORY_EPARAFA);
            // Only SignedWithTimestamp files whose stored expiration lies between now and now plus
            // the focused days are selected. With 30 focused days, a file expiring in 10 days
            // qualifies, while one expiring in 40 days or one already past does not.
            metadataFilterDto.setSignatureStateInclude(FileSignatureState.SignedWithTimestamp);
            LocalDateTime signatureExpirationFrom = LocalDateTime.now();
            metadataFilterDto.setSignatureExpirationFrom(signatureExpirationFrom);
            LocalDateTime signatureExpirationTo = LocalDateTime.now().plusDays(this.appConfig.getFocusedDaysToExpiration());
            metadataFilterDto.setSignatureExpirationTo(signatureExpirationTo);
            listFileMetadata = eRepositoryService.getListFileMetadataPaged(metadataFilterDto, requestHeader, maxFilesLimit, 0).getBody();
        } catch (Exception e) {
            logger.info(String.format("doRepoFilesRestamping->getListFileMetadataPaged->Exception|%s", e.getMessage()));
        }
        if (listFileMetadata.size() > 0)
            Utils.writeToAppLog(LogType.GENERAL, String.format("Files to restamping|Ais:%s|Count:%s", aisType, listFileMetadata.size()));

        //We have a file meta data, lets generate a file, restamp its signature and analyze the result
        PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
        PdfDocumentExtender pdfDocumentExtender = new PdfDocumentExtender();
        for (FileMetadataDto item : listFileMetadata) {
            try {
                // Pacing here is independent of analysis because it uses lastRestamp and the RTS
                // per-hour limit.
                Utils.dynamicDelay(maxNumberPerHour, lastRestamp);
                lastRestamp = Instant.now();

                LogType appLogType = LogType.RTS;
                Utils.writeToAppLog(appLogType, String.format("File before|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                        aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));

                FileIdentifierDto fileFromRepo = null;
                Path sourceTempFilePath = null;
                Path resultTempFilePath = null;

                try {
                    logger.info(String.format("doRepoFilesRestamping->getFileFromRepository|%s", item.getFileId()));
                    FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
                    fileIdentifierDto.setRepository(item.getRepository());
                    fileIdentifierDto.setFileId(item.getFileId());
                    fileFromRepo = eRepositoryService.getFileFromRepository(fileIdentifierDto, requestHeader).getBody();
                } catch (Exception e) {
                    logger.info(String.format("doRepoFilesRestamping->Exception|%s", e.getMessage()));
                    if (e.getMessage().contains("nebyl nalezen") || e.getMessage().contains("nenalezen")) {
                        item.setSignatureState(FileSignatureState.Unrecognized);
                        item.setSignatureExpiration(null);
                        eRepositoryService.updateFileMetadata(item, requestHeader);
                        Utils.writeToAppLog(appLogType, String.format("File after(not found)|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                                aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                    } else {
                        Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Id:%s",
                                aisType, item.getFileId()));
                    }
                    continue;
                }

                try {
                    // The source copy and the result target are separate temp files in their own
                    // directories, named the same way as in analysis.
                    sourceTempFilePath = Files.createTempFile(Configuration.getRtsSourcePath(), fileFromRepo.getFileId(), "." + fileFromRepo.getFileExtension());
                    Utils.saveFile(fileFromRepo.getFileContent(), sourceTempFilePath);
                    resultTempFilePath = Files.createTempFile(Configuration.getRtsResultPath(), fileFromRepo.getFileId(), "." + fileFromRepo.getFileExtension());
                } catch (Exception e) {
                    logger.info(String.format("doRepoFilesRestamping->createTempFiles->Exception %s", e.toString()));
                    Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Id:%s",
                            aisType, item.getFileId()));
                    // Either path may still be null here, and the helper is called on both.
                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    Utils.tryDeleteFileIfExists(resultTempFilePath);
                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesRestamping->extendPdfSignature_Request|Ais:%s|Id:%s", aisType, item.getFileId()));
                    // This token was checked by Utils.tokenIsValid in run() before this method was
                    // called.
                    TokenTimestampCredential ttspCredencial = new TokenTimestampCredential(token, "");
                    // The extender reads the source temp file and writes the extended document to
                    // the result temp file.
                    pdfDocumentExtender.extendPdfSignature(Configuration.getRestampingUrl(RESTAMPING_URL), ttspCredencial, sourceTempFilePath.toString(), resultTempFilePath.toString());
                }
                catch (Exception e) {
                    logger.info(String.format("doRepoFilesRestamping->extendPdfSignature->Exception %s", e.toString()));
                    Utils.writeToAppLog(appLogType, String.format("File after(restamp error)|Ais:%s|Id:%s|",
                            aisType, item.getFileId()));
                    // The metadata is left as it was, so the file stays in the expiration window
                    // and is selected again on a later run.
                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    Utils.tryDeleteFileIfExists(resultTempFilePath);
                    continue;
                }

                try {
                    logger.info(String.format("doRepoFilesRestamping->pdfTimestampExtractor_Request|Ais:%s|Id:%s", aisType, item.getFileId()));
                    // The result file is analyzed, not the source, so the stored state and date
                    // describe the restamped document. A new date beyond now plus the focused days
                    // moves the file out of the window.
                    PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(resultTempFilePath.toString());
                    logger.info(String.format("doRepoFilesRestamping->pdfTimestampExtractor_Result|Ais:%s|Id:%s|%s", aisType, item.getFileId(), pdfExtractorResult.toString()));

                    // The state mapping is the same as in analysis, including the downgrade to
                    // Unrecognized when a signed state has no date.
                    FileSignatureState new_FileSignatureState = FileSignatureState.fromValue(pdfExtractorResult.getFileSignatureState());
                    item.setSignatureState(new_FileSignatureState);
                    if (new_FileSignatureState == FileSignatureState.Unknown) {
                        item.setSignatureExpiration(null);
                    } else if (new_FileSignatureState == FileSignatureState.NotSigned) {
                        item.setSignatureExpiration(null);
                    } else if (new_FileSignatureState == FileSignatureState.SignedWithoutTimestamp) {
                        Date lastTimestampDate = pdfExtractorResult.getLastTimestampDate();
                        if (lastTimestampDate != null) {
                            LocalDateTime new_signatureExpiration = LocalDateTime.ofInstant(lastTimestampDate.toInstant(), ZoneId.systemDefault());
                            item.setSignatureExpiration(new_signatureExpiration);
                        } else {
                            item.setSignatureState(FileSignatureState.Unrecognized);
                            item.setSignatureExpiration(null);
                        }
                    } else if (new_FileSignatureState == FileSignatureState.SignedWithTimestamp) {
                        Date lastTimestampDate = pdfExtractorResult.getLastTimestampDate();
                        if (lastTimestampDate != null) {
                            LocalDateTime new_signatureExpiration = LocalDateTime.ofInstant(lastTimestampDate.toInstant(), ZoneId.systemDefault());
                            item.setSignatureExpiration(new_signatureExpiration);
                        } else {
                            item.setSignatureState(FileSignatureState.Unrecognized);
                            item.setSignatureExpiration(null);
                        }
                    }
                    // Unlike analysis, this uploads the restamped file together with its updated
                    // metadata in a single call.
                    eRepositoryService.UpdateFileInRepository(resultTempFilePath, item, requestHeader);
                    Utils.writeToAppLog(appLogType, String.format("File after|Ais:%s|Id:%s|SigState:%s|SigExp:%s",
                            aisType, item.getFileId(), item.getSignatureState(), item.getSignatureExpiration()));
                }
                catch (Exception | Error e) {
                    // Here no exception message gets special handling, and every failure is logged
                    // as a plain error for this file.
                    logger.info(String.format("doRepoFilesRestamping->Exception %s", e.toString()));
                    Utils.writeToAppLog(appLogType, String.format("File after(error)|Ais:%s|Id:%s",
                            aisType, item.getFileId()));
                } finally {
                    //delete temp files
                    Utils.tryDeleteFileIfExists(sourceTempFilePath);
                    // Both temp files are removed on every path that reaches this block, whether
                    // it succeeded or failed.
                    Utils.tryDeleteFileIfExists(resultTempFilePath);
                }
            }
            catch (Exception e) {
                // Catches failures from pacing, from logging and from calls inside the catch
                // blocks above, such as updateFileMetadata in the missing-file branch.
                logger.info(String.format("doRepoFilesRestamping->Exception %s", e.toString()));
            }
        }

        logger.info(String.format("-doRepoFilesRestamping"));
    }

    /**
     * Extracts the timestamp from a fixed-name PDF in the analysis directory and only logs the
     * result, without touching the repository. If the file is absent or the name is a directory,
     * nothing is done.
     */
    private void doTestFileAnalysis() {
        logger.info(String.format("+doTestFileAnalysis"));
        final String TESTFILE_NAME = "cgmtsmantest.pdf";
        Path testFilePath = Configuration.getAnalysisPath().resolve(TESTFILE_NAME);
        if (testFilePath.toFile().exists() && !testFilePath.toFile().isDirectory()) {
            try {
                PdfTimestampExtractor pdfTimestampExtractor = new PdfTimestampExtractor();
                PdfTimestampExtractorResult pdfExtractorResult = pdfTimestampExtractor.extractPdfLastTimestampDate(testFilePath.toString());
                logger.info(String.format("doTestFileAnalysis->pdfExtractorResult|%s|%s", TESTFILE_NAME, pdfExtractorResult.toString()));
            }
            catch (Exception e) {
                logger.info(String.format("doRepoFilesAnalysis->Exception %s", e.toString()));
            }
        }
        logger.info(String.format("-doTestFileAnalysis"));
    }
}
