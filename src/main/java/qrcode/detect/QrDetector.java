package qrcode.detect;

import g4.i_2;
import g4.o_2;

import m4.b_2;
import m4.g_2;

public final class QrDetector {
    private final b_2 image;
    private final n4.b_2 finder;

    public QrDetector(b_2 image) throws i_2 {
        this.image = image;
        this.finder = new n4.b_2(image);
    }

    // Walks the straight line between the two points and counts black/white changes
    private int countTransitions(o_2 from, o_2 to) {
        int fromX = (int) from.c(), fromY = (int) from.d();
        int toX = (int) to.c(), toY = (int) to.d();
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
        int error = -dx / 2;
        int ystep = fromY < toY ? 1 : -1;
        int xstep = fromX < toX ? 1 : -1;
        int transitions = 0;
        boolean inBlack = this.image.d(steep ? fromY : fromX, steep ? fromX : fromY);
        int x = fromX, y = fromY;
        while (x != toX) {
            boolean vertexIsBlack = this.image.d(steep ? y : x, steep ? x : y);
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
    private static o_2 pushOutward(o_2 p, float originX, float originY) {
        float x = p.c();
        float y = p.d();
        x = x < originX ? x - 1.0f : x + 1.0f;
        y = y < originY ? y - 1.0f : y + 1.0f;
        return new o_2(x, y);
    }

    // Moves the corners outward and then towards the centers of the edge modules
    private o_2[] refineCorners(o_2[] cornerPoints) {
        o_2 p0 = cornerPoints[0];
        o_2 p1 = cornerPoints[1];
        o_2 p2 = cornerPoints[2];
        o_2 p3 = cornerPoints[3];
        int td = countTransitions(p0, p3) + 1;
        o_2 exL = extrapolate(p0, p1, (countTransitions(p2, p3) + 1) << 2);
        o_2 exR = extrapolate(p2, p1, td << 2);
        int lh = countTransitions(exL, p3) + 1;
        int rh = countTransitions(exR, p3) + 1;
        if ((lh & 1) == 1)
            lh++;
        if ((rh & 1) == 1)
            rh++;
        float centerX = (p0.c() + p1.c() + p2.c() + p3.c()) / 4.0f;
        float centerY = (p0.d() + p1.d() + p2.d() + p3.d()) / 4.0f;
        p0 = pushOutward(p0, centerX, centerY);
        p1 = pushOutward(p1, centerX, centerY);
        p2 = pushOutward(p2, centerX, centerY);
        p3 = pushOutward(p3, centerX, centerY);
        o_2[] refinedCorners = new o_2[4];
        int rhSteps = rh << 2;
        o_2 shifted01 = extrapolate(p0, p1, rhSteps);
        int lhSteps = lh << 2;
        refinedCorners[0] = extrapolate(shifted01, p3, lhSteps);
        refinedCorners[1] = extrapolate(extrapolate(p1, p0, rhSteps), p2, lhSteps);
        refinedCorners[2] = extrapolate(extrapolate(p2, p3, rhSteps), p1, lhSteps);
        refinedCorners[3] = extrapolate(extrapolate(p3, p2, rhSteps), p0, lhSteps);
        return refinedCorners;
    }

    private static b_2 sampleGrid(b_2 image, o_2 topLeft, o_2 bottomLeft, o_2 bottomRight, o_2 topRight, int dim1, int dim2) throws i_2 {
        m4.i_2 sampler = m4.i_2.b();
        // The corner module centres of a dim1×dim2 grid (0.5 to dim−0.5, so 0.5 to 11.5 for 12)
        // are paired in order with topLeft, topRight, bottomRight and bottomLeft.
        float dimMinusHalf = dim1 - 0.5f;
        float dimMinusHalf2 = dim2 - 0.5f;
        return sampler.c(image, dim1, dim2, 0.5f, 0.5f,
                dimMinusHalf, 0.5f, dimMinusHalf, dimMinusHalf2, 0.5f, dimMinusHalf2,
                topLeft.c(), topLeft.d(), topRight.c(), topRight.d(),
                bottomRight.c(), bottomRight.d(), bottomLeft.c(), bottomLeft.d());
    }

    /**
     * Returns the point 1/(nParts+1) of the way from p1 toward p2. For example, (0,0) to (10,20)
     * with nParts 4 gives (2,4).
     */
    private static o_2 extrapolate(o_2 p1, o_2 p2, int nParts) {
        float dx = p2.c() - p1.c();
        float dy = (p2.d() - p1.d()) / (nParts + 1);
        float step = dx / (nParts + 1);
        dx = p1.c();
        dy += p1.d();
        dx += step;
        return new o_2(dx, dy);
    }

    /**
     * Reads the input as 0,1,3,2, then rotates it so the side with the fewest transitions lies
     * between ordered[1] and ordered[2]. On a tie the earlier side wins.
     */
    private o_2[] orderCorners(o_2[] corners) {
        o_2 p0 = corners[0];
        o_2 p1 = corners[1];
        o_2 p2 = corners[3];
        o_2 p3 = corners[2];
        int d01 = countTransitions(p0, p1);
        int d12 = countTransitions(p1, p2);
        int d23 = countTransitions(p2, p3);
        int d30 = countTransitions(p3, p0);
        int minD = d01;
        o_2[] ordered = {p3, p0, p1, p2};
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
        if (minD > d30) {
            ordered[0] = p2;
            ordered[1] = p3;
            ordered[2] = p0;
            ordered[3] = p1;
        }
        return ordered;
    }

    private boolean isInImage(o_2 p) {
        return p.c() >= 0 && p.c() < this.image.j() && p.d() > 0 && p.d() < this.image.g();
    }

    /**
     * Builds two candidates for the fourth corner by offsetting p3 along p1→p2 and along p1→p0. If
     * only one lies inside the image, that one is returned. If both do, it picks the one with more
     * transitions toward the two targets, preferring targetL2 on a tie. If neither does, it
     * returns null.
     */
    private o_2 findAlignment(o_2[] corners) {
        o_2 p0 = corners[0];
        o_2 p1 = corners[1];
        o_2 p2 = corners[2];
        o_2 p3 = corners[3];
        int tl = countTransitions(p0, p3);
        int bl = countTransitions(p1, p3);
        o_2 targetL = extrapolate(p0, p1, (bl + 1) << 2);
        o_2 targetR = extrapolate(p2, p1, (tl + 1) << 2);
        int tsL = countTransitions(targetL, p3) + 1;
        int tsR = countTransitions(targetR, p3) + 1;
        o_2 targetR2 = new o_2(p3.c() + (p2.c() - p1.c()) / tsL, p3.d() + (p2.d() - p1.d()) / tsL);
        o_2 targetL2 = new o_2(p3.c() + (p0.c() - p1.c()) / tsR, p3.d() + (p0.d() - p1.d()) / tsR);
        if (!isInImage(targetR2)) {
            if (isInImage(targetL2))
                return targetL2;
            return null;
        } else if (!isInImage(targetL2)) {
            return targetR2;
        } else {
            int s1 = countTransitions(targetR, targetR2) + countTransitions(targetL, targetR2);
            int s2 = countTransitions(targetR, targetL2) + countTransitions(targetL, targetL2);
            return s1 > s2 ? targetR2 : targetL2;
        }
    }

    /**
     * Changes the array in place. It keeps the order when d1 < d2 and otherwise rotates it by one.
     */
    private o_2[] orientCorners(o_2[] corners) {
        o_2 p0 = corners[0];
        o_2 p1 = corners[1];
        o_2 p2 = corners[2];
        o_2 p3 = corners[3];
        int d30 = countTransitions(p0, p3);
        int tl = (d30 + 1) << 2;
        o_2 target1 = extrapolate(p1, p2, tl);
        o_2 target2 = extrapolate(p2, p1, tl);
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

    public g_2 detect() throws i_2 {
        // The order matters: the fourth corner is replaced using the oriented p3 as its base, and
        // refinement needs all four corners.
        o_2[] corners = orderCorners(finder.c());
        corners = orientCorners(corners);
        corners[3] = findAlignment(corners);
        if (corners[3] == null)
            throw i_2.a();
        corners = refineCorners(corners);
        o_2 p0 = corners[0];
        o_2 p1 = corners[1];
        o_2 p2 = corners[2];
        o_2 p3 = corners[3];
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
        b_2 finalImage = sampleGrid(image, p0, p1, p2, p3, dim1, dim2);
        return new g_2(finalImage, new o_2[]{p0, p1, p2, p3});
    }
}
