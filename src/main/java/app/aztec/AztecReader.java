/*
 * Decodes an Aztec symbol from a binarized image in two passes. Detection and decoding are tried
 * with detect(false), and if either step throws they are retried with detect(true). The first
 * pass's exception is kept so that, when both passes fail, the caller sees that exception and not
 * the second one. On success, any result-point callback in the hints receives the corner points,
 * and the text, raw bytes, bit count, byte segments and error-correction level go into a Result.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {
        com.google.zxing.aztec.AztecDetectorResult detectorResult;
        // getBlackMatrix can throw NotFoundException itself, which leaves the method before either
        // pass runs.
        BitMatrix aztecMatrix = bitmap.getBlackMatrix();
        NotFoundException notFoundException;
        FormatException formatException;
        DecoderResult decoderResult = null;
       
        // One detector over the same matrix serves both passes.
        Detector detector = new Detector(aztecMatrix);
        ResultPoint[] points = null;

        try {
            detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            decoderResult = new Decoder().decode(detectorResult);
            notFoundException = null;
            formatException = null;
        } catch (NotFoundException e) {
            notFoundException = e;
            formatException = null;
        } catch (FormatException e) {
            formatException = e;
            notFoundException = null;
        }
       
        // decoderResult is still null only if the first pass threw, so exactly one of
        // notFoundException and formatException is set here.
        if (decoderResult == null) {
        	try {
        		detectorResult = detector.detect(true);
        		points = detectorResult.getPoints();
        		decoderResult = new Decoder().decode(detectorResult);
        	} catch(NotFoundException | FormatException e) {
        		// The first attempt's failure is reported in preference to the second one
        		if(notFoundException != null){
        			throw notFoundException;
        		}
        		if(formatException != null) {
        			throw formatException;
        		}
        		// The second pass's exception surfaces only when no first-pass exception was
        		// stored.
        		throw e;
        	}
        }
        // Reaching this point means some pass decoded successfully after assigning points, so the
        // loop below never sees a null array.
        if (hints != null) {
            ResultPointCallback callback = (ResultPointCallback)hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (callback != null) {
                for (ResultPoint point: points) {
                    callback.foundPossibleResultPoint(point);
                }
            }
        }
        // The timestamp is the wall-clock time at decode, not the capture time of the image.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), points, BarcodeFormat.AZTEC, System.currentTimeMillis());
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    /**
     * The reader keeps no state between calls, so there is nothing to clear.
     */
    @Override
    public void reset() {
    }
}
