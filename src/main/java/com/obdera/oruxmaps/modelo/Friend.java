/*
 * Holds one contact's name, type, state, priority, note, distance, last-seen time, encoded photo
 * and online flag, all immutable except the photo cache. Contacts sort online first and then by
 * name, the photo is decoded lazily and cached weakly, and instances travel through a Parcel whose
 * write order the reading constructor must mirror.
 */
package com.obdera.oruxmaps.modelo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

import unnamed.StringCodec;

public class Friend implements Comparable<Friend>, Parcelable {
    public final String nombre;
    public final int tipo;
    public final int estado;
    public final int prioridad;
    public final String nota;
    public final double distancia;
    public final long ultimaVez;
    public final String fotoCodificada;
    /**
     * Weak so the decoded bitmap can be reclaimed; getFoto decodes it again when needed.
     */
    public WeakReference<Bitmap> fotoCache = new WeakReference<>(null);
    public final boolean conectado;


    @Override
    public int compareTo(Friend friend) {
        // Online contacts sort before offline ones, and within each group by name, e.g. online
        // "Zoe" before offline "Ana".
        if (conectado == friend.conectado) {
            return this.nombre.compareTo(friend.nombre);
        } else {
            return conectado ? -1 : 1;
        }
    }

    public Friend(String nombre, int tipo, int estado, int prioridad, String nota, double distancia, long ultimaVez, String fotoCodificada, boolean conectado) {
        this.nombre = nombre;
        this.tipo = tipo;
        this.estado = estado;
        this.prioridad = prioridad;
        this.nota = nota;
        this.distancia = distancia;
        this.ultimaVez = ultimaVez;
        this.fotoCodificada = fotoCodificada;
        this.conectado = conectado;
    }

    public Bitmap getFoto() {
        Bitmap foto = fotoCache.get();
        // Decodes only when the cache is empty and an encoded photo exists.
        if (foto == null) {
            if (fotoCodificada != null) {
                // Any decoding failure is swallowed and the method returns null.
                try {
                    byte[] bytes = StringCodec.decode(fotoCodificada);
                    foto = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    fotoCache = new WeakReference<>(foto);
                } catch (Exception ignore) {
                }
            }
        }
        return foto;
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public Friend(Parcel in) {
        nombre = in.readString();
        tipo = in.readInt();
        estado = in.readInt();
        prioridad = in.readInt();
        nota = in.readString();
        distancia = in.readDouble();
        ultimaVez = in.readLong();
        fotoCodificada = in.readString();
        // The flag travels as an int, 1 meaning connected.
        conectado = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null name and photo are written as empty strings, so after unparcelling they are not
        // null; the note is written as is.
        dest.writeString(nombre == null ? "" : nombre);
        dest.writeInt(tipo);
        dest.writeInt(estado);
        dest.writeInt(prioridad);
        dest.writeString(nota);
        dest.writeDouble(distancia);
        dest.writeLong(ultimaVez);
        dest.writeString(fotoCodificada == null ? "" : fotoCodificada);
        dest.writeInt(conectado ? 1 : 0);
    }

    /**
     * Parcelable needs this static creator for Android to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
