/*
 * Sums total_amount per province from the dws table city_consumption_day_aggr and transposes the
 * result into a single row with one double column per province name, then prints it. Columns run
 * from the largest total to the smallest because the query's ordering is kept.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.CreateUtils
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}

object Transpose08 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    // 隐式转换（如 RDD 转 DataFrame 等）
    import spark.implicits._
    spark.sql("use dws")
    val dataset1 = spark.sql(
      """
        |select province_name, cast(sum(total_amount) as double) as total_amount
        |  from city_consumption_day_aggr
        |  group by province_name
        |  order by total_amount desc
        |""".stripMargin)

    // collect brings every province row to the driver, keeping the descending order, so the
    // array's order fixes the column order below.
    val data = dataset1.as[(String, Double)].collect()

    // 生成动态 Schema（列名来自 province_name 字段）
    val structType = StructType(
      data.map(t => StructField(t._1, DoubleType))
    )
    // 将数据转换为单行 Row 的列表
    import java.util.ArrayList
    val rows = new ArrayList[Row]()
    // The values come from the same array as the schema, so each total lines up with its province
    // column.
    rows.add(Row.fromSeq(data.map(x => x._2)))

    // 创建 DataFrame
    val df = spark.createDataFrame(rows, structType)
    df.show()
    sc.stop()
  }
}
