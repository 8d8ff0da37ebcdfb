/*
 * Reads and writes a record made of an optional length-prefixed prefix, then a length-prefixed
 * body holding a run of length-prefixed chunks, each followed by a ChunkInfo when metadata is on.
 * parse fills prefixBytes, chunks and chunkInfos from a byte array and advances the caller's
 * position; toBytes writes the same layout back from those fields.
 */
package NorvaNo;

import java.util.Vector;

class ChunkedRecord
    {
        /**
         * When true, both parse and toBytes expect the prefix and a ChunkInfo after each chunk.
         */
        public boolean hasMetadata = true;
        public byte[] prefixBytes = Constants.EMPTY_BYTES;
        public Vector chunks = new Vector(); // list of chunks i.e. byte[]
        public Vector chunkInfos = new Vector(); // list of chunkinfo

        public ChunkedRecord(boolean hasMetadata)
        {
            this.hasMetadata = hasMetadata;
        }

        // Note, startPos is an in-out parameter
        public void parse(byte[] src, int[] startPos_io)
        {
            // startPos_io is a one-element array; its slot is overwritten with the reader's
            // position after the body, or after the zero length when the body is empty.
            int startPos = startPos_io[0];
            ProtoWriter reader = new ProtoWriter(src, startPos, src.length -
                    startPos);
            if (hasMetadata)
            {
                this.prefixBytes = reader.readBytes(reader.readVarInt());
            }

            int len = reader.readVarInt();
            if (len == 0) { startPos_io[0] = reader.position(); return; }

            byte[] b2 = reader.readBytes(len);

            startPos_io[0] = reader.position();

            ProtoWriter reader2 = new ProtoWriter(b2);

            while (reader2.remaining() > 0)
            {
                len = reader2.readVarInt();
                // A zero-length entry adds nothing to chunks, yet its ChunkInfo, if present, is
                // still read and dropped so reading resumes at the next length.
                if (len > 0)
                {
                    this.chunks.add(reader2.readBytes(len));

                    if (hasMetadata && reader2.remaining() > 0)
                    {
                        ChunkInfo ci = new ChunkInfo();
                        ci.read(reader2);
                        chunkInfos.add(ci);
                    }
                }
                else if (hasMetadata && reader2.remaining() > 0)
                {
                    new ChunkInfo().read(reader2);
                }
            }
        }

        public byte[] toBytes()
        {
            ProtoWriter writer = new ProtoWriter();
            if (hasMetadata)
            {
                writer.writeVarInt(this.prefixBytes.length);
                if (prefixBytes.length > 0)
                    writer.writeBytes(prefixBytes);
            }

            ProtoWriter writer2 = new ProtoWriter();
            for (int i = 0; i < chunks.size(); i++)
            {
                byte[] chunk = (byte[]) chunks.get(i);
                writer2.writeVarInt(chunk.length);
                writer2.writeBytes(chunk);

                if (hasMetadata)
                {
                    // Chunks without a stored ChunkInfo get a default one, so every chunk is
                    // followed by metadata.
                    ChunkInfo ci = (i < chunkInfos.size() ? (ChunkInfo) chunkInfos.get(i) : new ChunkInfo());
                    writer2.writeBytes(ci.toBytes());
                }
            }

            // With no chunks the body length is written as 0 and no body follows, which parse
            // reads back as an empty record.
            writer.writeVarInt(writer2.size());

            if (writer2.size() > 0)
                writer.writeBytes(writer2.toByteArray());

            return writer.toByteArray();
        }
    }
