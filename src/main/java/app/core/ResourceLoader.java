/*
 * Loads tile images and binary data from the Android asset folder for the rest of the game. Every
 * data read goes through openAsset, which drops the path's first character, and decodes big-endian
 * DataInputStream layouts with lengths written first: int counts for numeric data, short counts
 * for strings. The loaders catch errors, print a line and report failure through the return value
 * (null, -1 or the text "null") instead of throwing.
 */
package app.core;

import android.api.graphics.Image;
import com.wanfeng.kjysblzs.Demo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

public final class ResourceLoader {

    /**
     * Returns null when Image.load throws IOException, so callers must check for null.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.load(path);
        } catch (IOException e) {
            System.out.println("LoadingImage err:" + path);
        }
        return image;
    }

    public static InputStream openAsset(String fileName)
            throws IOException{
        // Drops the first character, the leading slash of paths such as "/map/<id>.png", because
        // asset names are relative to the asset root.
        return new DataInputStream(
                Demo.context.getAssets().
                open(fileName.substring(1)));
    }

	 public static int loadInt(String fileName) {
         // -1 marks failure and cannot be told apart from a stored -1.
         int result = -1;
         try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
                 result = stream.readInt();
         } catch (Exception e) {
                 System.out.println("ActorScript: err="+fileName);
         }
         return result;
	 }

    public static short[] readShortArray(String fileName) {
        short[] result = null;

        try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
            // A read error after allocation keeps the partly filled array, trailing entries zero,
            // rather than null; loadShortData reads the same layout but returns null.
            int len = stream.readInt();
            result = new short[len];
            for (int i = 0; i < len; i++) {
                result[i] = stream.readShort();
            }
        } catch (Exception e) {
            System.out.println("ActorScript: err=" + fileName);
        }
        return result;
    }

	public static int[][] loadIntMatrix(String fileName) {
		int[][] result = null;
		try (DataInputStream dis = new DataInputStream(openAsset(fileName))) {
			int[] dimensions = new int[2];
			dimensions[0] = dis.readInt();
			dimensions[1] = dis.readInt();
			// Array.newInstance with {rows, cols} builds a rectangular int[rows][cols], filled row
			// by row; a negative size throws and leaves null.
			result = (int[][]) Array.newInstance(int.class, dimensions);
			for (int i = 0; i < dimensions[0]; i++)
				for (int j = 0; j < dimensions[1]; j++)
					result[i][j] = dis.readInt();
		} catch (Exception e) {
			System.out.println("Script: err");
		}
		return result;
	}

	public static int[] loadIntArray(String fileName) {
		int[] result = null;
		try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
			// A truncated file leaves the partly filled array, as in readShortArray.
			int count = stream.readInt();
			result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = stream.readInt();
			}
			System.out.println("Load Date " + fileName + ": OK");
		} catch (Exception e) {
			System.out.println("Load Date " + fileName + ": err");
		}

		return result;
	}

	/**
	 * 读取二维不等长数组文件
	 * @param fileName 文件名
	 * @return  读取结果
	 */
	public static int[][] loadJaggedIntArray(String fileName) {
        int[][] result = null;

        try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
            int count = stream.readInt();
            result = new int[count][];

            for (int i = 0; i < count; i++) {
                // Each row carries its own count: 2, 3,a,b,c, 1,d reads as {{a,b,c},{d}}. On
                // error, rows not yet reached stay null.
                int cnt = stream.readInt();
                result[i] = new int[cnt];
                for (int j = 0; j < cnt; j++) {
                    result[i][j] = stream.readInt();
                }
            }
            System.out.println("Load Data(" + fileName + "):OK");
        } catch (Exception e) {
            System.out.println("Load Data(" + fileName + "):err");
        }

        return result;
	}

    public static short[] loadShortData(String fileName) {
        short[] result = null;

        try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
            int count = stream.readInt();
            result = new short[count];

            for (int i = 0; i < count; i++) {
                result[i] = stream.readShort();
            }
            System.out.println("load Data(" + fileName + "):OK");
        } catch (Exception e) {
            System.out.println("load Data(" + fileName + "):ERR");
            e.printStackTrace();
            // Discards any partly filled array so failure is always null.
            result = null;
        }

        return result;
    }

	public static short[][] loadJaggedShortArray(String fileName) {
		short[][] result = null;

		try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
			int count = stream.readInt();
			result = new short[count][];

			for (int i = 0; i < count; i++) {
				int cnt = stream.readInt();
				result[i] = new short[cnt];
				for (int j = 0; j < cnt; j++) {
					result[i][j] = stream.readShort();
				}
			}
			System.out.println("Load Data(" + fileName + "):OK");
		} catch (Exception e) {
			System.out.println("Load Data(" + fileName + "):err");
			result = null;
		}

		return result;
	}

	public static String[] loadStringArray(String fileName) {
		String[] result = null;

		try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
			// Counts are signed shorts, so at most 32767 strings; each readUTF string carries its
			// own two-byte length in modified UTF-8.
			short count = stream.readShort();
			result = new String[count];

			for (short i = 0; i < count; i++) {
				result[i] = stream.readUTF();
			}
			System.out.println("loadText(" + fileName + "):OK");
		} catch (Exception e) {
			System.out.println("loadText: err" + fileName);
			result = null;
		}

		return result;
	}

	public static String[][] loadStringMatrix(String fileName) {
		String[][] result = null;

		try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
			short count = stream.readShort();
			result = new String[count][];

			for (int i = 0; i < count; i++) {
				// Every row has its own short count before its strings.
				short cnt = stream.readShort();
				result[i] = new String[cnt];
				for (int j = 0; j < cnt; j++) {
					result[i][j] = stream.readUTF();
				}
			}
			System.out.println("loadText(" + fileName + "):OK");
		} catch (Exception e) {
			System.out.println("loadTowText: err");
			result = null;
		}

		return result;
	}

	public static String[][][] loadStringCube(String fileName) {
		String[][][] result = null;
		try (DataInputStream stream = new DataInputStream(openAsset(fileName))) {
			short count = stream.readShort();
			result = new String[count][][];

			for (int i = 0; i < count; i++) {
				// Three nested short counts: groups, lists per group, then strings per list.
				short length = stream.readShort();
				result[i] = new String[length][];
				for (int j = 0; j < length; j++) {
					short cnt = stream.readShort();
					result[i][j] = new String[cnt];
					for (int k = 0; k < cnt; k++) {
						result[i][j][k] = stream.readUTF();
					}
				}
			}
			System.out.println("loadText(" + fileName + "):OK");
		} catch (Exception e) {
			System.out.println("loadText(" + fileName + "):ERR");
			result = null;
		}
		return result;
	}

	public static String loadUtf8Text(String fileName) {
		// Returned as the four-letter text "null", not a null reference, when the asset cannot be
		// opened.
		String result = "null";

		try {
			DataInputStream stream = new DataInputStream(openAsset(fileName));
			int b;
			StringBuffer sb = new StringBuffer();

			// Read errors are swallowed here, so a truncated read still decodes whatever arrived.
			try {
				while ((b = stream.read()) != -1) {
					// Each byte 0..255 becomes one char of equal value.
					sb.append((char) b);
				}
				stream.close();
			} catch (Exception ex) {
			}
			// Encoding those chars as ISO-8859-1 restores the original bytes one for one, and they
			// are then decoded as UTF-8.
			result = new String(sb.toString().getBytes("ISO-8859-1"), "utf-8");
			stream.close();
		} catch (Exception ex) {
			System.out.println("err: loadDataToUTF8");
		}

		return result;
	}
}
