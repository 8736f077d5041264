/*
 * Transforms a dv2 point from the start er0 to the end er0 by chaining calls on each side's e()
 * components, with an optional middle step b. The constructor sets d or e when the matching
 * endpoint is non-null and not er0.e, and sets f when both are set, both b().b() values have a
 * nonzero e and the two b() differ. It sets g, and builds h and i, when f holds and either the
 * b().b() values fail their e comparison or either side's b().d() is true. a writes the result
 * into dst, returns it, and reuses c on every call.
 */
package unnamed;

public class wa0 implements ir0 {

    public er0 a;
    public er0 b;

    public dv2 c = new dv2(0.0,0.0);
    public boolean d = true;
    public boolean e = true;

    public boolean f = false;
    public boolean g = false;
    public se1 h;
    public se1 i;

    public wa0(er0 start, er0 end) {
        this.a = start;
        this.b = end;
        d = (start != null) && (start != er0.e);
        e = (end != null) && (end != er0.e);

        this.f = d && e &&
                start.b().b().e != 0.0 &&
                end.b().b().e != 0.0 &&
                !start.b().equals(end.b());
        if (this.f) {
            if (!start.b().b().e(end.b().b())) this.g = true;
            if (start.b().d() || end.b().d()) this.g = true;

            if (this.g) {
                h = new se1(start.b().b());
                i = new se1(end.b().b());
                if (start.b().c() == 4) {
                    this.h.d();
                }
                if (end.b().c() == 4) {
                    this.i.d();
                }
            }
        }
    }


    public final void b(dv2 vector) {
        if (a.b().f(b.b()) || a.b().c() == 0 || b.b().c() == 0)
            return;
        if (this.a.b().c() == 4)
            this.a.b().g(vector);
        if (this.g) {
            this.h.c(vector);
            if (this.a.b().d())
                this.a.b().h(vector);
            if (this.b.b().d())
                this.b.b().i(vector);
            this.i.a(vector);
        }
        if (this.b.b().c() == 4)
            this.b.b().e(vector);
    }


    @Override
    public dv2 a(dv2 src, dv2 dst) throws bv2 {

        this.c.d(src);

        this.a.e().a().c(this.c);

        // When d is false, the start side's j step is skipped and c passes on unchanged; on the
        // end side, when e is false, dst takes c through d instead of through p.
        if (this.d) {
            dv2 temp = new dv2();
            temp.d(this.c);
            this.a.e().j(temp, this.c);
        }
        this.a.e().d().e(this.c);

        this.c.a();
        if (this.f)
            this.b(this.c);

        this.b.e().d().c(this.c);

        if (this.e)
            this.b.e().p(this.c, dst);
        else
            dst.d(this.c);

        this.b.e().a().a(dst);
        return dst;
    }

}
