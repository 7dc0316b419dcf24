/*
 * Holds a list of StressSource elements, each reached through a cast in get, and runs bulk
 * operations over every element in list order: setting rock density, end-of-step and slip-reset
 * hooks, stress evaluation at observation points, and CSV export. The moment methods add up slip
 * magnitude times patch length times width, multiply the sum by DCCON2.MYU, and write a
 * slip-weighted centroid into a vector the caller passes in. The area and average-slip methods
 * work with those results, so the caller reads moment, area and mean slip through the same element
 * fields.
 */
package wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.vecmath.Vector3d;

import selrabex.DCCON2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 応力源の集合体
 * 
 */
public class StressSourceData extends Vector {
		
	private static final Logger logger = LoggerFactory.getLogger(StressSourceData.class);

	public StressSourceData() {
	}

	/**
	 * Adds the same StressSource references, not copies, so a change to a source through either
	 * list shows in both.
	 */
	public StressSourceData(StressSourceData sd) {
		for (int i = 0; i < sd.size(); i++)
			add(sd.get(i));
	}

	/**
	 * 全応力源に，引数の岩盤密度[g/cm3]を設定する
	 * 
	 * @param rockdens
	 *            　岩盤密度[g/cm3]
	 */
	public void setRockDens(double rockdens) {
		for (int i = 0; i < size(); i++) {
			get(i).rockdens = rockdens;
		}
	}

	/**
	 * オーバーロード
	 */
	public StressSourceData(StressSourceData sd, int n) {
		// Takes the first n sources of sd; n above sd.size() makes Vector.get throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < n; i++)
			add(sd.get(i));
	}

	/**
	 * 1ステップ終了時に，全応力源のfinal_u2uを呼び出す
	 */
	public void final_u2u() {
		for (int i = 0; i < size(); i++) {
			get(i).final_u2u();
		}
	}

	/**
	 * 備考 すべり分布を初期化する
	 */
	public void clearRupture_u() {
		for (int i = 0; i < size(); i++) {
			get(i).clearRupture_u();
		}
	}

	/**
	 * 備考 SSEのすべり分布を初期化する
	 */
	public void clearEvent_u() {
		for (int i = 0; i < size(); i++) {
			get(i).clearEvent_u();
		}
	}

	/**
	 * 全応力源のモーメントと地震の重心位置を評価する
	 * 
	 * @param ruptureCentroid
	 *            　地震の重心を代入するベクトル
	 * @return 　全応力源の地震モーメントM0
	 */
	public double calculateMoment(Vector3d ruptureCentroid) {
		double m = 0;
		double d = 0;
		double sumd = 0;

		// すべり分布の重心を求めて，ruptureCentroidに代入する
		ruptureCentroid.scale(0);
		// Resetting the caller's vector first keeps any earlier contents out of the weighted sum;
		// scaledmom is reused as scratch space for d·x.
		Vector3d scaledmom = new Vector3d();

		int ncount = 0;
		for (int i = 0; i < size(); i++) {
			ncount++;
			d = get(i).rupture_u.length();

			sumd += d;
			// Each patch adds d × length × width. For example, slips 1 and 3 on 2 × 2 patches give
			// 16, and the total is multiplied by MYU afterwards.
			m += d * get(i).length * get(i).width;

			scaledmom.scale(d, get(i).x);
			// With slips 1 and 3 at x=(0,0,0) and (4,0,0), the sum is (12,0,0), and dividing by
			// sumd=4 gives a centroid of (3,0,0).
			ruptureCentroid.add(scaledmom);
		}

		// すべり分布の総和で割る
		ruptureCentroid.scale(1.0 / sumd);

		// モーメントの計算
		m *= DCCON2.MYU;

		return m;

	}

	/**
	 * すべりのあった領域を抜き出して地震モーメントを算出
	 * 
	 * 備考　全ての応力源をloopしないと時間かかる？
	 * 
	 * @param indexOfSeismicEvent
	 *            　震源と同じインデックスの応力源
	 * @param indexevent
	 *            　MyStressSourceDataと対になる整数配列のインデックス
	 * @param ruptureCentroid
	 *            　地震断層の重心を代入するベクトル
	 * @return 　地震モーメント
	 */
	public double calculateMoment2(int indexOfSeismicEvent, int[] indexevent,
			Vector3d ruptureCentroid) {

		double m = 0;
		double d = 0; // 各応力源のすべり量
		double sumd = 0;

		// すべり分布の重心を求めて，ruptureCentroidに代入する
		ruptureCentroid.scale(0);
		Vector3d scaledmom = new Vector3d();

		for (int i = 0; i < size(); i++) {

			// dislocation superpositionにすべり分布はappendされているので，
			// 最新のすべり分布のindexのみを抜き出す　ただしSSEも同じindexを一括りにするのでcalculateMoment2ではSSEは切り捨てられる
			if (indexevent[i] != indexOfSeismicEvent) {
				continue;
			}

			d = get(i).event_u.length();

			sumd += d;
			m += d * get(i).length * get(i).width;

			scaledmom.scale(d, get(i).x);
			ruptureCentroid.add(scaledmom);

		}

		// すべり分布の総和で割る
		ruptureCentroid.scale(1.0 / sumd);

		// モーメントの計算
		m *= DCCON2.MYU;

		return m;

	}

	/**
	 * すべりのあった領域を算出
	 * 
	 * @param indexOfSeismicEvent
	 *            　震源と同じインデックスの応力源
	 * @param indexevent
	 *            　MyStressSourceDataと対になる整数配列のインデックス
	 * @return 　領域[m2]
	 */
	public double calculateRuptureArea(int indexOfSeismicEvent, int[] indexevent) {

		double a = 0;

		int ncount = 0;
		for (int i = 0; i < size(); i++) {
			ncount++;

			// dislocation superpositionにすべり分布はappendされているので，
			// 最新のすべり分布のindexのみを抜き出す
			if (indexevent[i] != indexOfSeismicEvent) {
				continue;
			}

			a += get(i).length * get(i).width;
		}

		return a;
	}

	/**
	 * すべり量の計算
	 * 
	 * @param area
	 *            　領域[m2]
	 * @param moment
	 *            　地震モーメント
	 * @return 　平均すべり量
	 */
	public double calculateDisplacement(double area, double moment) {
		// 平均すべりdの計算
		double d = moment / (DCCON2.MYU * area);

		// Inverts the moment sum, so the result is the area-weighted mean slip. For example,
		// moment = MYU × 16 over area 8 gives d = 2. An area of 0 gives Infinity or NaN.
		return d;
	}

	/**
	 * すべりのあった領域の合計面積
	 * 
	 * 備考 有効数字？無次元化か1e-30決め打ちかはよくわからない
	 * 
	 * @return 領域[m2]
	 */
	public double calculateRuptureArea() {
		// 注意 全ての応力源に対してループする点，領域が未定しきい値も決め打ちなので要注意

		double a = 0;

		int ncount = 0;
		for (int i = 0; i < size(); i++) {
			ncount++;

			// A source counts as slipped once its rupture_u length passes 1e-30. The logged value
			// is the running total before this patch is added.
			if (get(i).rupture_u.length() > 1.e-30) {
				logger.debug("area of rupture : " + a);
				a += get(i).length * get(i).width;
			}
		}

		return a;
	}

	@Override
	public StressSource get(int i) {
		// Throws ClassCastException if the list holds anything other than a StressSource.
		return (StressSource) super.get(i);
	}

	/**
	 * 全応力源から観測点の応力を評価する
	 * 
	 * @param opd
	 *            観測点データ
	 */
	public void calculateAll(ObservationPointData opd) {
		for (int i = 0; i < size(); i++) {
			StressSource ss = get(i);
			ss.calculate(opd);
		}
	}

	/**
	 * 応力源の3次元座標と強度のCSVを保存
	 * 
	 * @param filename
	 *            CSVファイル名
	 */
	public void saveCsv(String filename) {
		// column labels
		String[] getColNames = {

		"X[m]", "Y[m]", "Z[m]", "strength" };

		StringBuffer Strbuf = new StringBuffer();
		File f = new File(filename);

		FileOutputStream StreamOut = null;
		try {
			// An open failure is logged and rethrown unchecked, so no file handle is left to
			// close.
			StreamOut = new FileOutputStream(filename);
		} catch (java.io.IOException e) {
			logger.error("Error opening output file: " + filename, e);
			throw new RuntimeException("Error opening output file: " + filename, e);
		}
		double[] nrs = new double[getColNames.length];

		// write the column names
		for (int i = 0; i < nrs.length; i++) {
			if (i > 0)
				Strbuf.append(",");
			Strbuf.append(getColNames[i]);
		}
		Strbuf.append("\n");
		writeCsvBytes(StreamOut, Strbuf.toString().getBytes(), filename);
		Strbuf = new StringBuffer();
		for (int k = 0; k < size(); k++) {
			StressSource ss = get(k);

			double x = ss.x.x;
			double y = ss.x.y;
			double z = ss.x.z;
			// The strength column holds each source's volstrain.
			double strength = ss.volstrain;

			// add a line of results to the file
			try {
				Strbuf.append(x + "," + y + "," + z + "," + strength + "\n");
			} catch (NumberFormatException er) {
				break;
			}
			catch (NullPointerException en) {
				break;
			}

			// Each row is written at once and the buffer reset; the header was written before the
			// loop. A failed write closes the file and throws.
			String Str = Strbuf.toString();
			byte[] byteDataOut = Str.getBytes();
			Strbuf = new StringBuffer();
			// Each row goes out at once, so a write failure partway through leaves the earlier
			// rows in the file.
			writeCsvBytes(StreamOut, byteDataOut, filename);
		}

		try {
			// A failure to close is only logged, so the method still returns normally.
			StreamOut.close();
		} catch (IOException e) {
			logger.error("Ex", e);
		}

	}

	/**
	 * Closes the stream before rethrowing, so callers need not close it after a write error.
	 */
	private static void writeCsvBytes(FileOutputStream out, byte[] data, String filename) {
		try {
			out.write(data);
		} catch (IOException e) {
			logger.error("Error writing to output file " + filename, e);
			try {
				out.close();
			} catch (IOException ec) {
				logger.error("Ex", ec);
			}
			throw new RuntimeException("Error writing to output file " + filename, e);
		}
	}

}
