/*
 * Loads a classpath resource into a byte array and reads big-endian values from it through a
 * shared cursor, position, that readByte, readShort and skip all advance. decodeImage rewrites the
 * whole buffer: it adds 5 to every 8th byte, puts the fixed 16-byte PNG_HEADER in front, and
 * builds an Image from the result.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 二进制流读取器，自定义素材文件格式
public final class ImageDataReader {
	byte[] data;
	private int length;
	int position;
	private static final byte[] PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26,
			10, 0, 0, 0, 13, 73, 72, 68, 82 };

	public ImageDataReader() {
		this.position = 0;
		this.length = 0;
	}

	public ImageDataReader(String fileName) {
		String realName = null;
		try {
			if (!fileName.startsWith("/")) {
				realName = "/" + fileName;
			} else {
				realName = fileName;
			}
			InputStream in = getClass().getResourceAsStream(realName);
			// 读取文件中的数据
			ByteArrayOutputStream bios = new ByteArrayOutputStream(256);
			byte[] chunk = new byte[256];
			while ((this.length = in.read(chunk)) != -1) {
				bios.write(chunk, 0, this.length);
			}
			this.data = bios.toByteArray();
			in.close();
			bios.close();
			this.length=data.length;
			this.position = 0;
		} catch (Exception e) {
			System.out.println("读取文件：" + realName + "出错");
		}

	}

	// 重置数据为空文件
	public final void reset() {
		this.data = null;
		this.length = 0;
		this.position = 0;
	}

	// 读取一个字节
	public final byte readByte() {
		return data[position++];
	}

	// 读取一个短整型
	public final short readShort() {
		// High byte first, so bytes 0x01, 0x02 give 258.
		return (short) (((data[position++] & 255) << 8) + (data[position++] & 255));
	}

	// 跳过length个字节，越界时回到开头
	public final void skip(int length) {
		this.position += length;
		// Reaching or passing the end wraps the cursor to 0 instead of failing.
		if (this.position >= this.length) {
			this.position = 0;
		}
	}

	// 从二进制流中读取数据并生成图片数据
	public final Image decodeImage() {
		Image imass = null;
		this.length=this.data.length;
		this.position=0;
		// Indexes 7, 15, 23… get +5, wrapping within byte range.
		for (int i = 7; i < this.length; i += 8) {
			this.data[i] += 5;
		}
		// 设置png文件的头
		this.length += 16;
		byte[] nd = new byte[this.length];
		// readByte starts at position 0, so source byte k lands at nd[k+16].
		for (int i = 16; i < this.length; i++) {
			nd[i] = this.readByte();
		}
		for (int i = 0; i < 16; i++) {
			nd[i] = PNG_HEADER[i];
		}
		this.data = null;
		this.data = nd;
		imass = Image.createImage(this.data, 0, this.length);
		return imass;
	}

}
