/*
 * Finds a square barcode in a binary image and samples it into a module grid. Every geometric step
 * rests on countTransitions, which counts colour changes along a pixel line between two points.
 * detect calls the steps in a fixed order. The white-rectangle finder gives four rough corners,
 * and orderCorners and orientCorners rotate them so the sides line up. findAlignment then replaces
 * the fourth corner and refineCorners nudges all four. Finally the module counts along two sides
 * choose the grid handed to GridSampler. The image is only read, and failures surface as
 * NotFoundException.
 */
package qrcode.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.WhiteRectangleDetector;

public final class DataMatrixDetector {
    private final BitMatrix image;
    private final WhiteRectangleDetector finder;

    /**
     * A NotFoundException from the finder's constructor surfaces here, before detect is ever
     * called.
     */
    public DataMatrixDetector(BitMatrix image) throws NotFoundException {
        this.image = image;
        this.finder = new WhiteRectangleDetector(image);
    }

    // Walks the straight line between the two points and counts black/white changes
    private int countTransitions(ResultPoint from, ResultPoint to) {
        // Point coordinates are truncated to whole pixels.
        int fromX = (int) from.getX(), fromY = (int) from.getY();
        int toX = (int) to.getX(), toY = (int) to.getY();
        // For a steep line the axes are swapped so the loop always walks the longer axis and reads
        // one pixel per step; the get calls swap them back.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // This is a Bresenham error term. Example: from (0,0) to (10,4), y advances after the
        // pixels at x = 1, 3, 6 and 8.
        int error = -dx / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        // Starts from the first pixel's colour, so a line that stays one colour counts 0; the end
        // pixel itself is never read, because the loop stops when x reaches toX.
        boolean inBlack = this.image.get(steep ? fromY : fromX, steep ? fromX : fromY);
        int x = fromX, y = fromY;
        while (x != toX) {
            boolean vertexIsBlack = this.image.get(steep ? y : x, steep ? x : y);
            if (vertexIsBlack != inBlack) {
                ++transitions;
                inBlack = vertexIsBlack;
            }

            error += dy;
            if (error > 0) {
                // Stops early once the minor axis would pass the end row.
                if (y == toY)
                    break;
                y += ystep;
                error -= dx;
            }

            x += xstep;
        }

        return transitions;
    }

    /**
     * Moves the point one pixel farther from the origin on each axis.
     */
    private static ResultPoint pushOutward(ResultPoint p, float originX, float originY) {
        float x = p.getX();
        float y = p.getY();
        // A coordinate equal to the origin's goes up by one.
        x = x < originX ? x - 1.0f : x + 1.0f;
        y = y < originY ? y - 1.0f : y + 1.0f;
        return new ResultPoint(x, y);
    }

    // Moves the corners outward and then towards the centers of the edge modules
    private ResultPoint[] refineCorners(ResultPoint[] cornerPoints) {
        ResultPoint p0 = cornerPoints[0];
        ResultPoint p1 = cornerPoints[1];
        ResultPoint p2 = cornerPoints[2];
        ResultPoint p3 = cornerPoints[3];
        // Each count plus one is taken as a module count along a side; times four, it sets how
        // finely shiftToward divides that side.
        int td = countTransitions(p0, p3) + 1;
        ResultPoint exL = shiftToward(p0, p1, (countTransitions(p2, p3) + 1) << 2);
        ResultPoint exR = shiftToward(p2, p1, td << 2);
        int lh = countTransitions(exL, p3) + 1;
        int rh = countTransitions(exR, p3) + 1;
        // Counts are rounded up to even, as in detect.
        if ((lh & 1) == 1)
            lh++;
        if ((rh & 1) == 1)
            rh++;
        // The centre is the plain average of the four corners and only decides which way each
        // coordinate is pushed.
        float centerX = (p0.getX() + p1.getX() + p2.getX() + p3.getX()) / 4.0f;
        float centerY = (p0.getY() + p1.getY() + p2.getY() + p3.getY()) / 4.0f;
        p0 = pushOutward(p0, centerX, centerY);
        p1 = pushOutward(p1, centerX, centerY);
        p2 = pushOutward(p2, centerX, centerY);
        p3 = pushOutward(p3, centerX, centerY);
        ResultPoint[] refinedCorners = new ResultPoint[4];
        // Each corner moves 1/(rh·4+1) of the way along its first side, then 1/(lh·4+1) along the
        // second; with rh 10 that is 1/41 of the side.
        int rhSteps = rh << 2;
        ResultPoint shifted01 = shiftToward(p0, p1, rhSteps);
        int lhSteps = lh << 2;
        refinedCorners[0] = shiftToward(shifted01, p3, lhSteps);
        refinedCorners[1] = shiftToward(shiftToward(p1, p0, rhSteps), p2, lhSteps);
        refinedCorners[2] = shiftToward(shiftToward(p2, p3, rhSteps), p1, lhSteps);
        refinedCorners[3] = shiftToward(shiftToward(p3, p2, rhSteps), p0, lhSteps);
        return refinedCorners;
    }

    private static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int dim1, int dim2) throws NotFoundException {
        GridSampler sampler = GridSampler.getInstance();
        // The corner module centres of a dim1×dim2 grid (0.5 to dim−0.5, so 0.5 to 11.5 for 12)
        // are paired in order with topLeft, topRight, bottomRight and bottomLeft.
        float dimMinusHalf = dim1 - 0.5f;
        float dimMinusHalf2 = dim2 - 0.5f;
        return sampler.sampleGrid(image, dim1, dim2, 0.5f, 0.5f,
                dimMinusHalf, 0.5f, dimMinusHalf, dimMinusHalf2, 0.5f, dimMinusHalf2,
                topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(),
                bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY());
    }

    /**
     * Returns the point 1/(nParts+1) of the way from p1 toward p2. For example, (0,0) to (10,20)
     * with nParts 4 gives (2,4).
     */
    private static ResultPoint shiftToward(ResultPoint p1, ResultPoint p2, int nParts) {
        float dx = p2.getX() - p1.getX();
        // Every caller passes an nParts of at least 4, so the divisor is never zero.
        float dy = (p2.getY() - p1.getY()) / (nParts + 1);
        float step = dx / (nParts + 1);
        dx = p1.getX();
        dy += p1.getY();
        dx += step;
        return new ResultPoint(dx, dy);
    }

    /**
     * Reads the input as 0,1,3,2, then rotates it so the side with the fewest transitions lies
     * between ordered[1] and ordered[2]. On a tie the earlier side wins.
     */
    private ResultPoint[] orderCorners(ResultPoint[] corners) {
        ResultPoint p0 = corners[0];
        ResultPoint p1 = corners[1];
        ResultPoint p2 = corners[3];
        ResultPoint p3 = corners[2];
        int d01 = countTransitions(p0, p1);
        int d12 = countTransitions(p1, p2);
        int d23 = countTransitions(p2, p3);
        int d30 = countTransitions(p3, p0);
        int minD = d01;
        // Starting value, kept when side p0–p1 has the fewest changes.
        ResultPoint[] ordered = {p3, p0, p1, p2};
        if (minD > d12) {
            minD = d12;
            ordered[0] = p0;
            ordered[1] = p1;
            ordered[2] = p2;
            ordered[3] = p3;
        }
        if (minD > d23) {
            minD = d23;
            ordered[0] = p1;
            ordered[1] = p2;
            ordered[2] = p3;
            ordered[3] = p0;
        }
        // minD is not updated here because no check follows.
        if (minD > d30) {
            ordered[0] = p2;
            ordered[1] = p3;
            ordered[2] = p0;
            ordered[3] = p1;
        }
        return ordered;
    }

    private boolean isInImage(ResultPoint p) {
        return p.getX() >= 0 && p.getX() < this.image.getWidth() && p.getY() > 0 && p.getY() < this.image.getHeight();
    }

    /**
     * Builds two candidates for the fourth corner by offsetting p3 along p1→p2 and along p1→p0. If
     * only one lies inside the image, that one is returned. If both do, it picks the one with more
     * transitions toward the two targets, preferring targetL2 on a tie. If neither does, it
     * returns null.
     */
    private ResultPoint findAlignment(ResultPoint[] corners) {
        ResultPoint p0 = corners[0];
        ResultPoint p1 = corners[1];
        ResultPoint p2 = corners[2];
        ResultPoint p3 = corners[3];
        // tl and bl, each plus one and times four, set how far targetL and targetR sit from p0 and
        // p2 toward p1.
        int tl = countTransitions(p0, p3);
        int bl = countTransitions(p1, p3);
        ResultPoint targetL = shiftToward(p0, p1, (bl + 1) << 2);
        ResultPoint targetR = shiftToward(p2, p1, (tl + 1) << 2);
        int tsL = countTransitions(targetL, p3) + 1;
        int tsR = countTransitions(targetR, p3) + 1;
        // Each candidate is p3 offset by a side vector divided by a transition count plus one.
        // Example: side p1→p2 of (120, 0) with tsL 12 gives targetR2 = p3 + (10, 0).
        ResultPoint targetR2 = new ResultPoint(p3.getX() + (p2.getX() - p1.getX()) / tsL, p3.getY() + (p2.getY() - p1.getY()) / tsL);
        ResultPoint targetL2 = new ResultPoint(p3.getX() + (p0.getX() - p1.getX()) / tsR, p3.getY() + (p0.getY() - p1.getY()) / tsR);
        if (!isInImage(targetR2)) {
            if (isInImage(targetL2))
                return targetL2;
            return null;
        } else if (!isInImage(targetL2)) {
            return targetR2;
        } else {
            // Each sum counts the changes from both targets to one candidate.
            int s1 = countTransitions(targetR, targetR2) + countTransitions(targetL, targetR2);
            int s2 = countTransitions(targetR, targetL2) + countTransitions(targetL, targetL2);
            return s1 > s2 ? targetR2 : targetL2;
        }
    }

    /**
     * Changes the array in place. It keeps the order when d1 < d2 and otherwise rotates it by one.
     */
    private ResultPoint[] orientCorners(ResultPoint[] corners) {
        ResultPoint p0 = corners[0];
        ResultPoint p1 = corners[1];
        ResultPoint p2 = corners[2];
        ResultPoint p3 = corners[3];
        int d30 = countTransitions(p0, p3);
        int tl = (d30 + 1) << 2;
        // target1 and target2 sit just inside the p1–p2 side at either end; their counts toward p0
        // and p3 choose the rotation.
        ResultPoint target1 = shiftToward(p1, p2, tl);
        ResultPoint target2 = shiftToward(p2, p1, tl);
        int d1 = countTransitions(target1, p0);
        int d2 = countTransitions(target2, p3);
        if (d1 < d2) {
            corners[0] = p0;
            corners[1] = p1;
            corners[2] = p2;
            corners[3] = p3;
        } else {
            corners[0] = p1;
            corners[1] = p2;
            corners[2] = p3;
            corners[3] = p0;
        }
        return corners;
    }

    /**
     * Throws NotFoundException when the finder finds no rectangle, when neither candidate for the
     * fourth corner lies in the image, or from sampling.
     */
    public DetectorResult detect() throws NotFoundException {
        // The order matters: the fourth corner is replaced using the oriented p3 as its base, and
        // refinement needs all four corners.
        ResultPoint[] corners = orderCorners(finder.detect());
        corners = orientCorners(corners);
        // Replaced by a candidate derived from the oriented corners; null means neither candidate
        // lay inside the image.
        corners[3] = findAlignment(corners);
        if (corners[3] == null)
            throw NotFoundException.getNotFoundInstance();
        corners = refineCorners(corners);
        ResultPoint p0 = corners[0];
        ResultPoint p1 = corners[1];
        ResultPoint p2 = corners[2];
        ResultPoint p3 = corners[3];
        // A side crossed by 11 changes is taken as 12 modules. dim1 runs along p0→p3, the side
        // sampleGrid spans with dim1 between topLeft and topRight, so each count matches its grid
        // axis.
        int dim1 = countTransitions(p0, p3) + 1;
        int dim2 = countTransitions(p2, p3) + 1;
        // Odd module counts are rounded up to even.
        if ((dim1 & 1) == 1)
            dim1++;
        if ((dim2 & 1) == 1)
            dim2++;
        // If the sides are within 7:4 of each other, the grid is made square at the larger size.
        // For example, 12 and 14 become 14×14, while 12 and 22 stay as they are.
        if (dim1 * 4 < dim2 * 7 && dim2 * 4 < dim1 * 7)
            dim2 = dim1 = Math.max(dim1, dim2);
        // p0 to p3 fill sampleGrid's topLeft, bottomLeft, bottomRight and topRight parameters in
        // that order, and the same refined points are returned as the result points.
        return new DetectorResult(sampleGrid(image, p0, p1, p2, p3, dim1, dim2), new ResultPoint[]{p0, p1, p2, p3});
    }
}
