package icu.wuhufly.features

import icu.wuhufly.utils.{CreateUtils, LoadUtils}
import org.apache.spark.sql.SaveMode

/**
 * @Description: 生成用户购买记录表features.buy_table，并找出与用户5811购买相同商品种类最多的前10位用户，
 *               写入features.toptenuser
 */
object TopTenUser01 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    import spark.implicits._
    // 加载数据表
    LoadUtils.loadAll(spark)

    // One row per order detail line, so a product bought twice is listed twice.
    val buyDF = spark.sql(
      """
        |select t1.customer_id, t2.product_id
        |  from fact_order_master t1
        |    join fact_order_detail t2
        |    on t1.order_sn = t2.order_sn
        |""".stripMargin)
    buyDF.write.mode(SaveMode.Overwrite).saveAsTable("features.buy_table")

    // Counts the distinct products each other customer shares with 5811; ties go to the lower id.
    val df = spark.sql(
      """
        |select customer_id
        |  from features.buy_table
        |  where customer_id != 5811
        |    and product_id in (select product_id from features.buy_table where customer_id = 5811)
        |  group by customer_id
        |  order by count(distinct product_id) desc, customer_id
        |  limit 10
        |""".stripMargin)
    println("-------------------相同种类前10的id结果展示为：--------------------")
    println(df.as[Long].collect().mkString(","))
    df.write.mode(SaveMode.Overwrite).saveAsTable("features.toptenuser")

    sc.stop()
  }
}
