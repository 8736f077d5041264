/*
 * Builds a Delaunay triangulation (triangles in 2D, tetrahedra in 3D) of points given as
 * data[axis][index] by incremental Bowyer–Watson insertion. The points are jittered and enclosed
 * in a large start simplex. Each point then removes every simplex whose circumsphere contains it
 * and refills the hole with simplices joining the hole's boundary faces to the point. Simplices
 * live in fixed slots recycled through a free-slot stack. Finally the simplices touching no
 * start-simplex vertex are copied into triangles and indexed per vertex in vertexTriangles, and
 * then build(data) runs.
 */
package unnamed;

import java.util.Random;

public class DelaunayTriangulation extends Triangulation {

    public DelaunayTriangulation(float[][] data) throws TriangulationException {
        // Only DIM 2 or 3 is handled: the copies below read at most three rows and the
        // circumcentre solvers are written out for 2x2 and 3x3 systems; every row must hold at
        // least data[0].length values.
        final int DIM = data.length; // Dimension
        final int n = data[0].length; // Number of points
        final int DIM1 = DIM+1;

        // Row 0 collects each axis's maximum and row 1 its minimum, starting from opposite
        // extremes so the first point sets both.
        float[][] minmax = new float[2][DIM];
        for (int i=0; i<DIM; i++) {
            minmax[1][i] = 1e37f;
            minmax[0][i] = -1e37f;
        }

        int[] r = new int[3];
        // u places the start simplex's vertices in units of the bounding-box extent: column k has
        // 10*(3*DIM-1) on axis k and -10 elsewhere, and column DIM is -10 on every axis; for DIM=2
        // vertex 0 sits at min+50*extent on x and min-10*extent on y, so the triangle encloses the
        // box with wide margins.
        float[][] u = new float[DIM][DIM1];
        for (int i=0; i<DIM; i++) {
            for (int j=0; j<DIM1; j++) {
                u[i][j] = -10;
            }
        }
        for (int i=0; i<DIM; i++) {
            u[i][i] = 10 * (3*DIM-1);
        }

        // Preprocessing:
        float[][] point = new float[n+DIM1][DIM];
        for (int k=0; k<n; k++) {
            if (DIM<3) {
                point[k][0] = data[0][k];
                point[k][1] = data[1][k];
            } else {
                point[k][0] = data[0][k];
                point[k][1] = data[1][k];
                point[k][2] = data[2][k];
            }
            for (int i=0; i<DIM; i++) {
                if (minmax[0][i]<point[k][i])
                    minmax[0][i] = point[k][i];
                if (minmax[1][i]>point[k][i])
                    minmax[1][i] = point[k][i];
            }
        }

        float dist = 0;
        for (int i=0; i<DIM; i++) {
            // After this loop row 0 holds the extent of each axis and dist the largest extent.
            minmax[0][i] -= minmax[1][i];
            if (dist<minmax[0][i])
                dist = minmax[0][i];
        }
        // A 100-unit extent gives dist 0.001, so each coordinate moves by less than 0.0005 either
        // way, and the fixed seed makes runs repeatable.
        dist *= 1e-5f;
        // small deterministic jitter against degenerate configurations
        final Random random = new Random(367);
        for (int k=0; k<n; k++)
            for (int i=0; i<DIM; i++)
                point[k][i] += dist * (0.5 - random.nextDouble());

        // vertices of the enclosing start simplex
        for (int k=0; k<DIM1; k++)
            for (int i=0; i<DIM; i++)
                point[n+k][i] = minmax[1][i] + u[i][k] * minmax[0][i];

        // ms is DIM factorial (2 in 2D, 6 in 3D); it sizes the face stack at 75*ms+1 rows and the
        // slots at ms*(n+50*ms), e.g. 2*(100+100)=400 slots for 100 points in 2D, ten times that
        // in 3D; only the face stack grows later.
        int ms = 1;
        for (int i=2; i<DIM1; i++)
            ms *= i;
        int msp = 75*ms;
        int[][] face = new int[msp+1][DIM];			// faces of the removed simplices
        int ss = ms*(n+50*ms);		// simplex stack size
        if (DIM==3)
            ss *= 10;
        // dirty_stack lists free slot indices from dstp upward; slot 0 starts occupied, hence
        // dstp=1, a removed simplex pushes its slot by decrementing dstp, and each new simplex
        // takes the slot at dstp and increments it.
        int[] dirty_stack = new int[ss];
        for (int i=0; i<ss; i++)
            dirty_stack[i] = i;
        int[][] simplex = new int[ss][DIM1];				// create simplex stack
        float[][] conz = new float[ss][DIM1];
        // The start simplex uses the appended vertices n..n+DIM in ascending order.
        simplex[0][0] = n;
        for (int j=1; j<DIM1; j++)
            simplex[0][j] = simplex[0][j-1]+1;
        // Each conz row holds the circumcentre in its first DIM entries and the squared radius
        // last; centre at the origin with squared radius 1e37 lets any point within about 3e18 of
        // the origin fall inside the start simplex.
        conz[0][DIM] = 1e37f;
        for (int i=0; i<DIM; i++)
            conz[0][i] = 0;

        // the matrix u is reused as linear system for the circumcentres
        final float[][] lgs = u;

        int nts = 1; // number of simplices on the stack
        int dstp = 1; // dirty stack pointer
        int ff, sc, cp, outside, sff;
        int facing;
        float s;
        for (cp=0; cp<n; cp++) {
            ff = -1;
            outside = 0;
            // Visits the nts live simplices present before this point, since nts changes only
            // after the scan; sff walks slots and skips removed ones, whose first vertex is -1.
            simplices: for (sc=0, sff=-1; sc<nts; sc++) {
                while (simplex[++sff][0]<0) ;
                // s starts at the squared radius and loses each squared coordinate difference,
                // leaving as soon as it turns negative; a point exactly on the sphere (s == 0)
                // counts as inside.
                s = conz[sff][DIM];
                for (int i=0; i<DIM; i++) {
                    float temp = point[cp][i] - conz[sff][i];
                    s -= temp*temp;
                    if (s<0)
                        continue simplices; // point is not inside sphere
                }
                // point is inside sphere
                outside--; dstp--;
                // outside drops once per removed simplex and rises once per created one, so after
                // insertion it is the net change added to nts.
                dirty_stack[dstp] = sff; // push index onto stack
                // collect the faces of the simplex
                faces: for (int k=0; k<DIM1; k++) {
                    // r gets the DIM positions other than k in ascending order: for DIM=2, k=0
                    // gives {1,2}, k=1 gives {0,2}, k=2 gives {0,1}.
                    facing = 0;
                    if (k==0) facing = 1;
                    r[0] = facing;
                    for (int i=1; i<DIM; i++) {
                        facing += 1;
                        if (facing==k) facing += 1;
                        r[i] = facing;
                    }
                    // a face that already exists is shared with another removed simplex
                    if (ff>DIM-1) {
                        // A face matching a collected one vertex for vertex, in the same order,
                        // lies between two removed simplices, so both copies go: the stored one is
                        // overwritten by the top face, ff shrinks, and the current one is not
                        // pushed, leaving only the hole's boundary faces.
                        cp2: for (int fi=0; fi<=ff; fi++) {
                            for (int i=0; i<DIM; i++) {
                                if (simplex[sff][r[i]]!=face[fi][i])
                                    continue cp2;
                            }
                            //replace shared face by the last one
                            for (int i=0; i<DIM; i++) {
                                face[fi][i] = face[ff][i];
                            }
                            ff--;
                            continue faces;
                        }
                    }
                    // ff indexes the top face, so capacity is msp+1 rows, and doubling copies all
                    // msp+1 existing rows before the insert.
                    if (++ff>msp) {
                        // resize face stack
                        int newMax = msp * 2;
                        int[][] newFace = new int[newMax + 1][DIM];
                        System.arraycopy(face, 0, newFace, 0, msp + 1);
                        msp = newMax;
                        face = newFace;
                    }
                    // insert vertices into new face
                    for (int i=0; i<DIM; i++)
                        face[ff][i] = simplex[sff][r[i]];
                }
                // The -1 marker makes the skip loops pass this slot; its index was already pushed
                // on dirty_stack above.
                simplex[sff][0] = -1; // old simplex was removed
            }
            // compute conzentre from all collected faces and the current point
            for (int k=0; k<=ff; k++) {
                // center assignment
                for (int i=0; i<DIM; i++) {
                    // Row i is the bisector plane of cp and face vertex i, (p_i - cp)·c = (p_i -
                    // cp)·(p_i + cp)/2, so the solution c is equidistant from cp and every face
                    // vertex, the new simplex's circumcentre.
                    lgs[i][DIM] = 0;
                    for (int j=0; j<DIM; j++) {
                        lgs[i][j] = point[face[k][i]][j] - point[cp][j];
                        lgs[i][DIM] += lgs[i][j] * (point[face[k][i]][j]
                                + point[cp][j]) / 2;
                    }
                }
                // Cramer's rule: each coordinate is the determinant with the right-hand column
                // substituted for that coordinate's column, divided by the system determinant D or
                // XD.
                if (DIM<3) {
                    float D = lgs[0][0] * lgs[1][1] - lgs[1][0] * lgs[0][1];
                    conz[dirty_stack[dstp]][0] = (lgs[1][1] * lgs[0][2] - lgs[0][1] * lgs[1][2]) / D;
                    conz[dirty_stack[dstp]][1] = (lgs[0][0] * lgs[1][2] - lgs[1][0] * lgs[0][2]) / D;
                } else {
                    float XD = lgs[0][0] * (lgs[1][1] * lgs[2][2] - lgs[2][1] * lgs[1][2]) -
                            lgs[0][1] * (lgs[1][0] * lgs[2][2] - lgs[2][0] * lgs[1][2]) +
                            lgs[0][2] * (lgs[1][0] * lgs[2][1] - lgs[2][0] * lgs[1][1]);
                    conz[dirty_stack[dstp]][0] = (lgs[0][3] * (lgs[1][1] * lgs[2][2] - lgs[2][1] * lgs[1][2]) -
                            lgs[0][1] * (lgs[1][3] * lgs[2][2] - lgs[2][3] * lgs[1][2]) +
                            lgs[0][2] * (lgs[1][3] * lgs[2][1] - lgs[2][3] * lgs[1][1])) / XD;
                    conz[dirty_stack[dstp]][1] = (lgs[0][0] * (lgs[1][3] * lgs[2][2] - lgs[2][3] * lgs[1][2]) -
                            lgs[0][3] * (lgs[1][0] * lgs[2][2] - lgs[2][0] * lgs[1][2]) +
                            lgs[0][2] * (lgs[1][0] * lgs[2][3] - lgs[2][0] * lgs[1][3])) / XD;
                    conz[dirty_stack[dstp]][2] = (lgs[0][0] * (lgs[1][1] * lgs[2][3] - lgs[2][1] * lgs[1][3]) -
                            lgs[0][1] * (lgs[1][0] * lgs[2][3] - lgs[2][0] * lgs[1][3]) +
                            lgs[0][3] * (lgs[1][0] * lgs[2][1] - lgs[2][0] * lgs[1][1])) / XD;
                }

                // The squared radius is measured from cp, which lies on the new sphere by
                // construction.
                conz[dirty_stack[dstp]][DIM] = 0;
                for (int i=0; i<DIM; i++) {
                    conz[dirty_stack[dstp]][DIM] += (point[cp][i] - conz[dirty_stack[dstp]][i])
                            * (point[cp][i] - conz[dirty_stack[dstp]][i]);
                    simplex[dirty_stack[dstp]][i] = face[k][i];
                }
                // Each new simplex is its face's vertices in their stored order followed by cp;
                // starting from the ascending start simplex, this keeps start-simplex vertices
                // ahead of data points in every slot.
                simplex[dirty_stack[dstp]][DIM] = cp;
                dstp++;
                outside++;
            }
            nts += outside;
        }

        // count the triangles of every vertex
        int[] nd = new int[n];
        for (int i=0; i<n; i++)
            nd[i] = 0;
        int size = 0;
        facing = -1;
        for (int i=0; i<nts; i++) {
            while (simplex[++facing][0]<0) ;
            // Since start-simplex vertices come first, a first vertex below n means all vertices
            // are data points; only such simplices are counted here and emitted below.
            if (simplex[facing][0]<n) {
                size++;
                if (DIM<3) {
                    nd[simplex[facing][0]]++;
                    nd[simplex[facing][1]]++;
                    nd[simplex[facing][2]]++;
                } else {
                    nd[simplex[facing][0]]++;
                    nd[simplex[facing][1]]++;
                    nd[simplex[facing][2]]++;
                    nd[simplex[facing][3]]++;
                }
            }
        }

        // The first pass counted each vertex's simplices to size its array exactly; nd is then
        // cleared and reused as a fill cursor while simplices are numbered in slot order.
        vertexTriangles = new int[n][];
        for (int i=0; i<n; i++)
            vertexTriangles[i] = new int[nd[i]];
        for (int i=0; i<n; i++)
            nd[i] = 0;

        triangles = new int[size][DIM1];
        facing = -1;
        size=0;
        for (int i=0; i<nts; i++) {
            while (simplex[++facing][0]<0) ;
            if (simplex[facing][0]<n) {
                if (DIM<3) {
                    final int v0 = simplex[facing][0];
                    final int v1 = simplex[facing][1];
                    final int v2 = simplex[facing][2];
                    vertexTriangles[v0][nd[v0]] = size;
                    nd[v0]++;
                    vertexTriangles[v1][nd[v1]] = size;
                    nd[v1]++;
                    vertexTriangles[v2][nd[v2]] = size;
                    nd[v2]++;
                    final int[] t = triangles[size];
                    t[0] = v0;
                    t[1] = v1;
                    t[2] = v2;
                } else {
                    final int v0 = simplex[facing][0];
                    final int v1 = simplex[facing][1];
                    final int v2 = simplex[facing][2];
                    final int v3 = simplex[facing][3];
                    vertexTriangles[v0][nd[v0]] = size;
                    nd[v0]++;
                    vertexTriangles[v1][nd[v1]] = size;
                    nd[v1]++;
                    vertexTriangles[v2][nd[v2]] = size;
                    nd[v2]++;
                    vertexTriangles[v3][nd[v3]] = size;
                    nd[v3]++;
                    final int[] t = triangles[size];
                    t[0] = v0;
                    t[1] = v1;
                    t[2] = v2;
                    t[3] = v3;
                }
                size++;
            }
        }
        // build(data) is called only after triangles and vertexTriangles are filled.
        build(data);
    }
}
