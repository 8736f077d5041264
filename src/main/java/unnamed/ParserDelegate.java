package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Wraps another eu1 and forwards each overridden call to it, returning the wrapped object's result
 * unchanged. The exceptions are e1, V0 and W0: they forward the call and then return this wrapper
 * rather than the delegate's return value, so chained calls stay on the wrapper. The class is
 * public and not final, so a subclass can override chosen methods and inherit forwarding for the
 * rest.
 */
public class ParserDelegate extends eu1 {
	/**
	 * Public and mutable, so it can be replaced after construction; each call goes to whatever
	 * instance it holds at that moment, and a null here makes every forwarded call throw
	 * NullPointerException.
	 */
	public eu1 delegate;

	/**
	 * Stores the given instance as is, with no null check.
	 */
	public ParserDelegate(eu1 d) {
		delegate = d;
	}

	@Override
	public Object C0() throws IOException {
		return delegate.C0();
	}

	@Override
	public void c1(ck2 ctxt) {
		delegate.c1(ctxt);
	}

	@Override
	public su1 j0() {
		return delegate.j0();
	}

	/**
	 * The delegate's return value is discarded so callers keep holding the wrapper.
	 */
	@Override
	@Deprecated
	public eu1 e1(int features) {
		delegate.e1(features);
		return this;
	}

	/**
	 * Closing the wrapper closes the wrapped instance.
	 */
	@Override
	public void close() throws IOException {
		delegate.close();
	}

	@Override
	public vu1 r() {
		return delegate.r();
	}

	@Override
	public void d1(Object ob) {
		this.delegate.d1(ob);
	}

	@Override
	public int I() {
		return delegate.I();
	}


	@Override
	public ot1 B0() {
		return delegate.B0();
	}


	@Override
	public String C() throws IOException {
		return delegate.C();
	}


	@Override
	public char[] y0() throws IOException {
		return delegate.y0();
	}


	@Override
	public int z0() throws IOException {
		return delegate.z0();
	}


	@Override
	public int A0() throws IOException {
		return delegate.A0();
	}


	@Override
	public BigInteger s() throws IOException {
		return delegate.s();
	}


	@Override
	public BigDecimal O() throws IOException {
		return delegate.O();
	}


	@Override
	public double Q() throws IOException {
		return delegate.Q();
	}


	@Override
	public Number b0() throws IOException {
		return delegate.b0();
	}


	@Override
	public float U() throws IOException {
		return delegate.U();
	}


	@Override
	public int V() throws IOException {
		return delegate.V();
	}


	@Override
	public long W() throws IOException {
		return delegate.W();
	}


	@Override
	public short n0() throws IOException {
		return delegate.n0();
	}


	@Override
	public Object T() throws IOException {
		return delegate.T();
	}


	/**
	 * The argument goes through unchanged, and the delegate alone produces the bytes.
	 */
	@Override
	public byte[] v(t90 enc) throws IOException {
		return delegate.v(enc);
	}


	@Override
	public vu1 U0() throws IOException {
		return delegate.U0();
	}


	@Override
	public eu1.b Y() throws IOException {
		return delegate.Y();
	}


	@Override
	public boolean J0() {
		return delegate.J0();
	}


	@Override
	public boolean K0() {
		return delegate.K0();
	}


	@Override
	public boolean L0(vu1 t) {
		return delegate.L0(t);
	}


	@Override
	public boolean M0(int ft) {
		return delegate.M0(ft);
	}

	/**
	 * As with e1, this returns the wrapper rather than the delegate's result.
	 */
	@Override
	public eu1 V0(int f, int m) {
		delegate.V0(f, m);
		return this;
	}


	/**
	 * Same forwarding pattern as V0.
	 */
	@Override
	public eu1 W0(int f, int m) {
		delegate.W0(f, m);
		return this;
	}


	@Override
	public boolean O0() {
		return delegate.O0();
	}


	@Override
	public boolean P0() {
		return delegate.P0();
	}


	@Override
	public boolean Q0() throws IOException {
		return delegate.Q0();
	}


	@Override
	public boolean h() {
		return delegate.h();
	}


	@Override
	public boolean b1() {
		return delegate.b1();
	}


	@Override
	public boolean l() {
		return delegate.l();
	}


	@Override
	public ck2 A() {
		return delegate.A();
	}


	/**
	 * The argument is passed unchanged, so the result depends only on the delegate's handling of
	 * it.
	 */
	@Override
	public int E0(int offset) throws IOException {
		return delegate.E0(offset);
	}


	@Override
	public long F0() throws IOException {
		return delegate.F0();
	}


	/**
	 * Same pass-through as E0, with a long argument.
	 */
	@Override
	public long G0(long offset) throws IOException {
		return delegate.G0(offset);
	}


	@Override
	public String H0() throws IOException {
		return delegate.H0();
	}


	/**
	 * The string argument is forwarded unchanged.
	 */
	@Override
	public String I0(String v) throws IOException {
		return delegate.I0(v);
	}


	@Override
	public String x0() throws IOException {
		return delegate.x0();
	}


	@Override
	public int D0() throws IOException {
		return delegate.D0();
	}


	@Override
	public ot1 B() {
		return delegate.B();
	}


	@Override
	public vu1 D() {
		return delegate.D();
	}


	@Override
	public byte y() throws IOException {
		return delegate.y();
	}


	@Override
	public void q() {
		delegate.q();
	}


	@Override
	public Object d0() throws IOException {
		return delegate.d0();
	}


	/**
	 * Writes through the delegate into the caller's stream; this method does not close the stream.
	 */
	@Override
	public int X0(t90 encoding, OutputStream outputStream)
			throws IOException {
		return delegate.X0(encoding, outputStream);
	}

}
