/*
 * Pairs a b51 header and a gx0 body with a count. setHeader copies the header's tag and revision
 * into fields, which then change only through setHeader or setTag. The code, name, level, length
 * and label accessors read the header only when both parts are present; otherwise they return
 * fixed defaults.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class TaggedRecord extends a51 {
	public short tag;
	public b51 header;
	public int revision;
	public gx0 body;
	public int count;

	/**
	 * header and body both stay null, so every accessor returns its default, tag stays 0 and
	 * revision is 2.
	 */
	public TaggedRecord() {
		this.header = null;
		this.revision = 2;
	}

    public TaggedRecord(b51 header, gx0 body) {
		setHeader(header);
		this.body = body;
	}

    public TaggedRecord(ix0 header) {
        this(header.X());
        count = header.y();
    }

    /**
     * The new record shares the source's header and body objects rather than copying them.
     */
    public TaggedRecord(TaggedRecord source) {
        setHeader(source.header);
        body = source.body;
        count = source.a();
    }

    @Override
    public int a() {
        return this.count;
    }

    @Override
    public void b(int value) {
        this.count = value;
    }

    public ix0 toEnvelope() {
        return new ix0(this);
    }

    public short getTag() {
        return tag;
    }

    public int getRevision() {
        return revision;
    }

    public short getCode() {
        if (this.hasHeaderAndBody()) {
            return this.header.D();
        } else {
            return r61.h;
        }
    }

    public String getName() {
        if (this.hasHeaderAndBody()) {
            return this.header.F(0);
        } else {
            return null;
        }
    }

    public short getLevel() {
        // The value is narrowed through byteValue, so only its low eight bits survive. A null
        // value or one equal to r61.g gives 0.
        if (hasHeaderAndBody() && this.header.H() != null && !this.header.H().equals(r61.g)) {
            return (short) this.header.H().byteValue();
        } else return 0;
    }

    public short getLength() {
        if (hasHeaderAndBody() && this.header.I() != null && !this.header.I().equals(r61.h)) {
            return this.header.I();
        } else return 1;
    }

    public String getLabel() {
        if (this.hasHeaderAndBody()) {
            return this.header.J(0);
        } else {
            return null;
        }
    }

    public boolean hasHeaderAndBody() {
        return this.header != null && this.body != null;
	}

	/**
	 * header must be non-null, because E() and G() are called on it immediately.
	 */
	public void setHeader(b51 header) {
		this.header = header;
		this.tag = this.header.E();
		this.revision = this.header.G().shortValue();
	}

    public void setBody(gx0 body) {
        this.body = body;
    }

    public void setTag(short tag) {
        this.tag = tag;
    }

    /**
     * OutputStream.write(int) keeps only the low eight bits, so tag, count and code each become
     * one byte. An IOException is rethrown wrapped in s61.
     */
    public void writeTo(OutputStream output) {
        try {
            output.write(header.E());
            output.write(count);
            output.write(header.D());
        } catch (IOException e) {
            throw new s61(e);
        }
    }
}
