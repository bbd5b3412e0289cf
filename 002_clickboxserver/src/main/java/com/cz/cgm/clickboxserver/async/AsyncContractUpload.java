/*
 * Uploads a PDF contract to the NCC storage service through NevilCCRestApiService and reports the
 * outcome as an HTTP response. It first checks the service status, then builds a deposit request
 * carrying the contract checksum, file name and a Base64-encoded JSON metadata block. If a
 * signature-info file exists for the request's uid, its parsed content is added to the metadata
 * and the file is consumed, meaning it is deleted, along with its directory once that directory is
 * empty. It returns 503 when the status check fails or throws, 500 when signature info cannot be
 * read or the deposit is not 2xx, and 201 otherwise.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataDetails;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class AsyncContractUpload {

    public ResponseEntity uploadContract(byte[] contract, Map<String, Object> request,
                                         Map<String, Object> headers, NevilCCRestApiService nevilCCRestApiService){

        // One 503 response is built up front and shared by both failure paths of the status check.
        ResponseEntity unavailableResponse = new ResponseEntity(Collections.singletonMap("error", "Server NCC není dostupný"), HttpStatus.SERVICE_UNAVAILABLE);

        try {
            // An exception from the status call, such as a connection failure, gets the same 503
            // as a non-2xx status.
            if(!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()){
                return unavailableResponse;
            }

        } catch (Exception e){
            return unavailableResponse;
        }

        DepositDataRequest depositRequest = new DepositDataRequest();
        // String.valueOf turns a missing map entry into the text "null" rather than failing, here
        // and for the other request fields.
        depositRequest.setSapId(String.valueOf(request.get("sapid")));
        depositRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());

        StoredDataDetails requestDetail = new StoredDataDetails();
        // The checksum is computed over exactly the bytes that are later sent as the file body.
        requestDetail.setChecksum(CheckFileSum.generateChecksum(contract));
        requestDetail.setContentType(MediaType.APPLICATION_PDF_VALUE);
        requestDetail.setName(String.valueOf(request.get("file")));
        requestDetail.setDescription(DataType.CLICKBOX_CONTRACT.name());
        depositRequest.setDataDetails(requestDetail);

        Map<String, Object> metaData = new HashMap<>();
        metaData.put("corporateAccountSapId", String.valueOf(request.get("sapid")));
        metaData.put("ico", String.valueOf(request.get("ico")));
        metaData.put("signedInApp", true);
        metaData.put("timestamp", LocalDateTime.now().toString());

        // Normalizing both paths lets startsWith reject a uid such as "../x", which would resolve
        // outside the directory; an empty uid resolves to the directory itself and is excluded by
        // the equals check.
        Path signatureInfoDir = Paths.get(ContractService.getSignatureInfoDir().toString()).toAbsolutePath().normalize();
        Path signatureInfoFile = signatureInfoDir.resolve(String.valueOf(request.get("uid"))).normalize();

        if (signatureInfoFile.startsWith(signatureInfoDir) && !signatureInfoFile.equals(signatureInfoDir) && Files.exists(signatureInfoFile)) {
            try {
                String signatureInfoJson = new String(ServerUtils.readFileToByteArray(signatureInfoFile));
                DataStorageRequestSignatureInfo signatureInfo = new Gson().fromJson(signatureInfoJson, DataStorageRequestSignatureInfo.class);
                metaData.put("signatureInfo", signatureInfo);

                // The file is read once and then deleted, so a second upload with the same uid
                // sends no signature info.
                Files.deleteIfExists(signatureInfoFile);

                if(FileUtils.isEmptyDirectory(ContractService.getSignatureInfoDir().toFile())){
                    FileUtils.deleteDirectory(ContractService.getSignatureInfoDir().toFile());
                }

            } catch (IOException e) {
                // Once signatureInfo is in the metadata, a later failure to delete the file or
                // directory is ignored and the upload continues.
                if (!metaData.containsKey("signatureInfo")) {
                    return new ResponseEntity<>(Collections.singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
                }
            }
        }

        // The metadata map is serialized to JSON, encoded as Base64 and sent as plain text.
        depositRequest.setMetadata(new String(Base64.getEncoder().encode(new Gson().toJson(metaData).getBytes()), StandardCharsets.UTF_8));

        HttpEntity uploadEntity = nevilCCRestApiService.createHttpEntityForUpload(depositRequest, String.valueOf(request.get("file")), contract);

        if (nevilCCRestApiService.deposit(uploadEntity).getStatusCode().is2xxSuccessful()){
            // The returned guid is a newly generated random UUID and is not taken from the deposit
            // response.
            return new ResponseEntity<>(Collections.singletonMap("guid", UUID.randomUUID().toString()), HttpStatus.CREATED);
        } else {
            return new ResponseEntity<>(Collections.singletonMap("error", "Smlouvu se nepodařilo uložit na NCC"), HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }
}
