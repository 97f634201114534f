/*
 * Checks that a byte stream of a declared length is a complete still JPEG, PNG or WebP image,
 * walking the container structure without decoding pixels. validate picks the format from the
 * leading bytes and runs the matching walker over one reader whose position counter never passes
 * the declared length. copy separately limits how many bytes are buffered. Every structural
 * problem surfaces as an IOException carrying the same user-facing message.
 */
package se.pelridex.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

final class NativeOcrContainer {
    static final int MAX_BYTES=100_000_000;
    static final long MAX_PIXELS=64_000_000L;
    static final String JPEG="image/jpeg";
    static final String PNG="image/png";
    static final String WEBP="image/webp";
    /**
     * For JPEG, length is the offset just past the end-of-image marker, so any trailing bytes are
     * excluded; PNG and WebP report the full declared length, which their walkers must consume
     * exactly.
     */
    static final class Header{final String mime;final int length;Header(String m,int l){mime=m;length=l;}}
    /**
     * The product is computed as a long so large sides cannot overflow; 8000 by 8000 is exactly
     * 64,000,000 and passes, while any side below 16 fails.
     */
    static boolean validDimensions(int w,int h){return w>=16&&h>=16&&(long)w*h<=MAX_PIXELS;}
    private final DataInputStream in;private final int length;private int pos;
    private NativeOcrContainer(InputStream input,int length){in=new DataInputStream(input);this.length=length;}
    /**
     * Reading past the declared length fails as invalid even if the stream has more bytes, and a
     * stream that ends early throws EOFException from readUnsignedByte.
     */
    private int byteAt()throws IOException{if(pos==length)throw invalid();int v=in.readUnsignedByte();pos++;
        return v;}
    /**
     * Reads big-endian; le32 reverses the same four bytes into an unsigned little-endian value.
     */
    private int u32()throws IOException{return (byteAt()<<24)|(byteAt()<<16)|(byteAt()<<8)|byteAt();}
    /**
     * skipBytes may skip nothing, so a single byte is read instead to guarantee progress and to
     * reach end of stream. A negative count, as from a JPEG segment length below 2, is rejected.
     */
    private void skip(long n)throws IOException{if(n<0||n>length-pos)throw invalid();
        while(n>0){int skipped=in.skipBytes((int)n);if(skipped==0){byteAt();n--;}else{pos+=skipped;n-=skipped;}}}
    private long le32()throws IOException{int v=u32();return Integer.toUnsignedLong(Integer.reverseBytes(v));}

    /**
     * Outside a scan, each segment must start with 0xff, and runs of 0xff are treated as fill.
     * Inside entropy-coded data, bytes are skipped up to the next 0xff, and a stuffed 0x00 or a
     * restart marker after it keeps the scan going. Marker 0xd9 ends the image only after at least
     * one 0xda segment. Marker 0x01 has no length; every other marker carries a two-byte length
     * that counts itself, hence section-2.
     */
    private int jpeg()throws IOException{boolean scan=false;boolean seenImage=false;
        while(pos<length){int prefix=byteAt();if(scan){while(prefix!=0xff)prefix=byteAt();}else
                if(prefix!=0xff)throw invalid();int marker;do{marker=byteAt();}while(marker==0xff);
            if(scan&&(marker==0||(marker>=0xd0&&marker<=0xd7)))continue;
            if(marker==0xd9){if(!seenImage)throw invalid();return pos;}
            if(marker==0||marker==0xd8||(marker>=0xd0&&marker<=0xd7))throw invalid();scan=false;
            if(marker==1)continue;int section=(byteAt()<<8)|byteAt();skip(section-2);scan=marker==0xda;seenImage|=scan;}
        throw invalid();}
    /**
     * Each chunk is a length, a type, the data and a CRC over type and data. The first chunk must
     * be the type that sets first, with exactly 13 data bytes, and that type may not occur later.
     * A length that leaves no room for the CRC is rejected. The last chunk must be the type that
     * sets end, with no data, after at least one chunk of the type tracked by data, and it must
     * finish exactly at the declared length.
     */
    private void png() throws IOException {byte[] buffer=new byte[16384];boolean start=true,data=false,end=false;
        while(pos<length){long size=Integer.toUnsignedLong(u32());int type=u32();boolean first=type==0x49484452;
            // Animated PNG (acTL) is rejected.
            if(size>length-pos-4L||start!=first||(first&&size!=13)||type==0x6163544c)throw invalid();
            // crc.update(int) uses only the low eight bits, so the shifts feed the four type bytes
            // from high to low.
            CRC32 crc=new CRC32();for(int shift=24;shift>=0;shift-=8)crc.update(type>>>shift);
            for(long left=size;left>0;){int read=(int)Math.min(left,buffer.length);in.readFully(buffer,0,read);
                crc.update(buffer,0,read);pos+=read;left-=read;}
            if(crc.getValue()!=Integer.toUnsignedLong(u32()))throw invalid();data|=type==0x49444154;
            if(type==0x49454e44){end=true;if(!data||size!=0||pos!=length)throw invalid();break;}
            start=false;}
        if(!end)throw invalid();}
    /**
     * The RIFF size excludes its own tag and size field, so riffEnd+8 must equal length; a
     * 1000-byte file must declare 992. Chunk sizes are little-endian, and an odd size is followed
     * by one pad byte, so size 5 skips 6. Two chunk types are rejected outright, and at least one
     * of the two types tracked by image must appear.
     */
    private void webp()throws IOException{long riffEnd=le32();if(riffEnd+8!=length||u32()!=0x57454250)throw invalid();
        boolean image=false;while(pos<length){int type=u32();long size=le32();if(type==0x414e494d||
                type==0x414e4d46)throw invalid();image|=type==0x56503820||type==0x5650384c;skip(size+(size&1));}
        if(!image)throw invalid();}
    /**
     * Copies at most MAX_BYTES, checking the thread's interrupt flag before each read. A
     * zero-length read falls back to a single-byte read, so the loop always advances. Returns the
     * number of bytes copied, and a stream of exactly MAX_BYTES is accepted.
     */
    static int copy(InputStream input,OutputStream output)throws IOException{if(input==null)throw invalid();
        byte[] buffer=new byte[16384];int total=0;while(total<MAX_BYTES){if(Thread.currentThread().isInterrupted())
                throw new IOException("Bildläsningen avbröts.");int read=input.read(buffer,0,Math.min(buffer.length,
                MAX_BYTES-total));if(read<0)return total;if(read==0){int one=input.read();if(one<0)return total;
                    output.write(one);total+=1;}else{output.write(buffer,0,read);total+=read;}}
        // Any byte beyond the limit means the image is too large.
        if(input.read()!=-1)throw new IOException("Bilden får vara högst 100 MB.");return total;}
    /**
     * Lengths under 4 or over MAX_BYTES are rejected before anything is read. The first two bytes
     * select JPEG; otherwise the eight-byte PNG signature is tried, then the four-byte RIFF tag,
     * and anything else is invalid.
     */
    static Header validate(InputStream input,int length)throws IOException{if(length<4||length>MAX_BYTES)
            throw invalid();NativeOcrContainer reader=new NativeOcrContainer(input,length);int a=reader.byteAt();
        int b=reader.byteAt();if(a==0xff&&b==0xd8)return new Header(JPEG,reader.jpeg());
        if(a==0x89&&b==0x50&&reader.byteAt()==0x4e&&reader.byteAt()==0x47&&reader.byteAt()==0x0d
                &&reader.byteAt()==0x0a&&reader.byteAt()==0x1a&&reader.byteAt()==0x0a){reader.png();
                        return new Header(PNG,length);}if(a!=0x52||b!=0x49||reader.byteAt()!=0x46||reader.byteAt()!=0x46)
                throw invalid();reader.webp();return new Header(WEBP,length);}
    private static IOException invalid(){return new IOException("Bilden är skadad eller ofullständig. Ta eller välj en ny bild.");}
}
