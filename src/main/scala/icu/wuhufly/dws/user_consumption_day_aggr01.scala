/*
 * Joins orders to customers, then totals order money and counts orders per customer and calendar
 * day, overwriting the dws.user_consumption_day_aggr Hive table.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils}
import org.apache.spark.sql.SaveMode

object user_consumption_day_aggr01 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    LoadUtils.loadAll(spark)

    // The inner join drops orders whose customer_id has no dim_customer_inf row; create_time is
    // parsed as yyyyMMdd, and customer_name is grouped alongside customer_id.
    val df = spark.sql(
      """
        |select customer_id, customer_name, sum(order_money) as total_amount, count(1) as total_count,
        |  year(create_time) as year,
        |  month(create_time) as month,
        |  day(create_time) as day
        |from (
        |select t1.customer_id, t2.customer_name, t1.order_money, to_timestamp(t1.create_time, 'yyyyMMdd') as create_time
        |  from fact_order_master t1
        |  join dim_customer_inf t2
        |    on t1.customer_id = t2.customer_id
        |) t1
        |group by customer_id, customer_name, year(create_time), month(create_time), day(create_time)
        |""".stripMargin)
    df.write.mode(SaveMode.Overwrite).saveAsTable("dws.user_consumption_day_aggr")
    sc.stop()
  }
}
