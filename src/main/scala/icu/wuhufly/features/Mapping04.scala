/*
 * Joins order masters to their detail lines on order_sn, gives each customer and each product a
 * zero-based dense number, prints the first five number pairs and overwrites the table
 * features.mapping with the result.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.{CreateUtils, LoadUtils}
import org.apache.spark.sql.SaveMode

object Mapping04 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    // 隐式转换（如 RDD 转 DataFrame 等）
    import spark.implicits._
    // 加载数据表
    LoadUtils.loadAll(spark)

    // The windows run before distinct, so repeated customer and product pairs get equal ranks and
    // collapse to one row. For example, customers A, A, B map to 0, 0, 1.
    val df = spark.sql(
      """
        |select distinct t1.customer_id, t2.product_id,
        |  dense_rank() over(order by customer_id) - 1 as customer_mapping,
        |  dense_rank() over(order by product_id) - 1 as product_mapping
        |  from fact_order_master t1
        |    join fact_order_detail t2
        |    on t1.order_sn = t2.order_sn
        |  order by t1.customer_id, t2.product_id
        |""".stripMargin)
    println("------- customer_id_mapping与product_id_mapping数据前5条如下：-------")
    // 打印前 5 行
    df.select("customer_mapping", "product_mapping")
      .as[(Long, Long)]
      .head(5)
      .foreach(t => println(s"${t._1}:${t._2}"))
    // 将 DataFrame 写入表 features.mapping
    df.write
      .mode(SaveMode.Overwrite)
      .saveAsTable("features.mapping")

    sc.stop()
  }
}
