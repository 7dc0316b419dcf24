package tno.geoenergy.data;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tno.geoenergy.gui.MainDialog;

/**
 * Reads what VoxetWriter writes: a GOCAD .vo header with one raw big-endian 4-byte float file per
 * property (i fastest, then j, then k), or the CSV of VoxetWriter.SaveFileCSV(Voxet,String).
 * As VoxetWriter writes them, AXIS_U, AXIS_V and AXIS_W hold the cell steps dx, dy and dz, and
 * AXIS_O the first cell. A read error is thrown as UncheckedIOException; a missing .vo file is
 * first reported to the user, as the program's windows report a missing input file.
 */
public class VoxetReader {
	private static final Logger logger = LoggerFactory.getLogger(VoxetReader.class);

	/** A quoted string or a run of non-blank characters. */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private static List<String> tokens(String line) {
		List<String> t = new ArrayList<>();
		Matcher m = TOKEN.matcher(line);
		while (m.find())
			t.add(m.group(1) != null ? m.group(1) : m.group(2));
		return t;
	}

	/**
	 * Reads the .vo file (the extension may be left out) and its property files, which are
	 * looked up beside the .vo file when PROP_FILE gives no directory. The last property read
	 * is the active one.
	 */
	public static Voxet read(String file) {
		Voxet v = new Voxet();
		v.setFileName(file);
		File vo = new File(v.getFileNamePath());
		logger.debug("reading voxet " + vo);
		if (!vo.exists() && !GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(MainDialog.getMainprogram() == null ? null : MainDialog.getMainprogram().getDialog(),
					"file does not exist\n" + vo, "Read file error", JOptionPane.ERROR_MESSAGE);
		float[] o = new float[3], d = new float[3];
		int[] n = new int[3];
		// property number -> name, no-data value, file
		Map<Integer, String[]> props = new TreeMap<>();
		try (BufferedReader br = new BufferedReader(new FileReader(vo))) {
			String line;
			while ((line = br.readLine()) != null) {
				List<String> t = tokens(line);
				if (t.isEmpty())
					continue;
				String key = t.get(0);
				if (key.equals("AXIS_O")) {
					for (int i = 0; i < 3; i++)
						o[i] = Float.parseFloat(t.get(i + 1));
				} else if (key.equals("AXIS_U") || key.equals("AXIS_V") || key.equals("AXIS_W")) {
					int axis = key.charAt(5) - 'U';
					d[axis] = Float.parseFloat(t.get(axis + 1));
				} else if (key.equals("AXIS_N")) {
					for (int i = 0; i < 3; i++)
						n[i] = Integer.parseInt(t.get(i + 1));
				} else if (key.equals("PROPERTY") || key.equals("PROP_NO_DATA_VALUE") || key.equals("PROP_FILE")) {
					String[] p = props.computeIfAbsent(Integer.parseInt(t.get(1)), k -> new String[] { null, "" + Voxet.UNKNOWN, null });
					int slot = key.equals("PROPERTY") ? 0 : key.equals("PROP_NO_DATA_VALUE") ? 1 : 2;
					// VoxetWriter writes the file name unquoted, so it is the rest of the line, less
					// the quotes around it where another program quoted it
					p[slot] = slot == 2 ? line.trim().split("\\s+", 3)[2].replaceAll("^\"(.*)\"$", "$1") : t.get(2);
				}
			}
			v.setOriginx(o[0]);
			v.setOriginy(o[1]);
			v.setOriginz(o[2]);
			v.setDx(d[0]);
			v.setDy(d[1]);
			v.setDz(d[2]);
			v.setNx(n[0]);
			v.setNy(n[1]);
			v.setNz(n[2]);
			for (String[] p : props.values()) {
				File pf = new File(p[2]);
				if (pf.getParent() == null)
					pf = new File(vo.getAbsoluteFile().getParentFile(), p[2]);
				float[][][] values = new float[n[2]][n[1]][n[0]];
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(pf)))) {
					for (int k = 0; k < n[2]; k++)
						for (int j = 0; j < n[1]; j++)
							for (int i = 0; i < n[0]; i++)
								values[k][j][i] = in.readFloat();
				}
				v.setUnknown(Float.parseFloat(p[1]));
				v.setPropName(p[0]);
				v.setValues(values);
				v.addPropertyToList(p[0]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("reading voxet " + vo, e);
		}
		return v;
	}

	/**
	 * Reads a CSV with the columns X, Y, Zvoxet (minus the depth) and one column per property.
	 * The axes follow from the distinct X, Y and Z values in their order of appearance; a
	 * property named Z holds negated depths and is negated back. Cells get Voxet.UNKNOWN as
	 * their undefined value. The last column is the active property.
	 */
	public static Voxet readCsv(String file) {
		Voxet v = new Voxet();
		v.setFileName(file.endsWith(".csv") ? file.substring(0, file.length() - 4) : file);
		List<double[]> rows = new ArrayList<>();
		String[] names;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			names = br.readLine().split(",");
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				String[] s = line.split(",");
				double[] r = new double[s.length];
				for (int c = 0; c < s.length; c++)
					r[c] = Double.parseDouble(s[c].trim());
				rows.add(r);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("reading voxet csv " + file, e);
		}
		List<Map<Double, Integer>> axes = new ArrayList<>();
		for (int c = 0; c < 3; c++) {
			Map<Double, Integer> index = new LinkedHashMap<>();
			for (double[] r : rows)
				index.putIfAbsent(r[c], index.size());
			axes.add(index);
		}
		double[] first = rows.get(0);
		float[] step = new float[3];
		for (int c = 0; c < 3; c++) {
			Double[] vals = axes.get(c).keySet().toArray(new Double[0]);
			step[c] = vals.length > 1 ? (float) (vals[1] - vals[0]) : 1f;
		}
		int nx = axes.get(0).size(), ny = axes.get(1).size(), nz = axes.get(2).size();
		v.setOriginx((float) first[0]);
		v.setOriginy((float) first[1]);
		v.setOriginz((float) -first[2]);
		v.setDx(step[0]);
		v.setDy(step[1]);
		v.setDz(-step[2]);
		v.setNx(nx);
		v.setNy(ny);
		v.setNz(nz);
		v.setUnknown(Voxet.UNKNOWN);
		for (int c = 3; c < names.length; c++) {
			String name = names[c].trim();
			float sign = name.equals("Z") ? -1f : 1f;
			float[][][] values = new float[nz][ny][nx];
			for (double[] r : rows)
				values[axes.get(2).get(r[2])][axes.get(1).get(r[1])][axes.get(0).get(r[0])] = sign * (float) r[c];
			v.setPropName(name);
			v.setValues(values);
			v.addPropertyToList(name);
		}
		return v;
	}
}
