package unnamed;

/**
 * Solves small linear systems by Gaussian elimination with partial pivoting.
 */
public class GaussianSolver {

    /**
     * Solves a x = b for the first n rows and columns; a and b are overwritten. Returns false
     * when the system is singular.
     */
    public boolean backSubstitute(double[][] a, double[] b, double[] x, int n) {
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            if (Math.abs(a[pivot][col]) < 1e-12) return false;
            double[] row = a[col];
            a[col] = a[pivot];
            a[pivot] = row;
            double t = b[col];
            b[col] = b[pivot];
            b[pivot] = t;
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                b[r] -= f * b[col];
                for (int c = col; c < n; c++) a[r][c] -= f * a[col][c];
            }
        }
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int c = r + 1; c < n; c++) s -= a[r][c] * x[c];
            x[r] = s / a[r][r];
        }
        return true;
    }
}
